/*
 * Tests FileCopier and the JobQueue it takes jobs from, which is stored under a path in the temp
 * folder. The first test queues a move and a copy whose target already holds a folder of the same
 * name, waits through a Stops listener for both jobs to stop, then checks the files and the job
 * states. The second checks that a job already taken by next is not handed out again and that
 * closing the queue ends a waiting next.
 */
package com.renrilin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.event.Listener;
import com.renrilin.queue.JobQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A move job (as used to move a backup archive) run through the job queue.
 */
public class FileCopierTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The listener's latch waits for two stops, one per job; started is volatile because it may be
	 * set by a thread other than the test's.
	 */
	public static class Stops {
		final CountDownLatch stopped = new CountDownLatch(2);
		volatile boolean started;

		public void handleEvent(JobQueue.JobStartedEvent e) {
			started = true;
		}

		public void handleEvent(JobQueue.JobStoppedEvent e) {
			stopped.countDown();
		}
	}

	@Test
	public void moveCopiesTreeDeletesSourceAndRefusesExistingTarget() throws Exception {
		File src = tmp.newFolder("archive");
		new File(src, "sub").mkdir();
		Files.write(new File(src, "sub/data").toPath(), new byte[100]);
		File dest = tmp.newFolder("dest");
		File other = tmp.newFolder("other");
		// dest/other already exists, so copying the folder other into dest ends with
		// DESTINATION_EXISTS.
		new File(dest, "other").mkdir(); // a second job into dest conflicts

		JobQueue<CopyJob> queue = new JobQueue<CopyJob>(new File(tmp.getRoot(), "copier").getPath());
		Stops stops = new Stops();
		queue.addListeners(new Listener(stops));
		FileCopier copier = new FileCopier(queue);
		copier.start();

		CopyJob move = new CopyJob(1);
		// MOVE copies src into dest as dest/archive and then deletes src.
		move.add(new CopyJob.CopyTask(src.getPath(), dest.getPath(), new CopyJob.Option[] { CopyJob.Option.MOVE }));
		CopyJob conflict = new CopyJob(2);
		conflict.add(new CopyJob.CopyTask(other.getPath(), dest.getPath(), null));
		copier.add(move);
		copier.add(conflict);
		try {
			// Waits up to 10 seconds for both stops; the queue is closed even when the wait fails.
			assertTrue(stops.stopped.await(10, TimeUnit.SECONDS));
		} finally {
			queue.close();
		}

		assertTrue(stops.started);
		assertTrue(move.isDone());
		assertFalse(move.isError());
		// The single 100 byte file counts as the completed bytes.
		assertEquals(100, move.getCompletedNumBytes());
		assertEquals(100, new File(dest, "archive/sub/data").length());
		assertFalse(src.exists());

		assertEquals(CopyJob.Error.DESTINATION_EXISTS, conflict.getFirstError());
		// The failed copy leaves its source in place.
		assertTrue(other.exists());
		assertNull(queue.getJob(1)); // done jobs leave the queue
	}

	@Test
	public void aJobIsHandedToOneWorkerOnly() throws Exception {
		final JobQueue<CopyJob> queue = new JobQueue<CopyJob>(new File(tmp.getRoot(), "copier").getPath());
		queue.add(new CopyJob(1));
		// Takes the only job, so the queue is empty when the worker asks.
		assertNotNull(queue.next());
		final CopyJob[] second = new CopyJob[1];
		Thread worker = new Thread(() -> {
			try {
				second[0] = queue.next();
			} catch (InterruptedException e) {
				// ends the worker
			}
		});
		worker.start();
		// Gives the worker half a second to block in next before close.
		worker.join(500);
		queue.close(); // a waiting next() returns null
		worker.join(5000);
		// null shows that the job already taken was not handed out a second time.
		assertNull(second[0]);
	}
}
