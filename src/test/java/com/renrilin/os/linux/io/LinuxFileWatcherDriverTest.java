package com.renrilin.os.linux.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;
import static org.junit.Assume.assumeTrue;

import com.renrilin.event.IEvent;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import net.contentobjects.jnotify.JNotify;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JNotify's native library is found only through java.library.path, which is fixed at JVM start,
 * so the watching runs in a child JVM started with the library taken from the JNotify jar.
 */
public class LinuxFileWatcherDriverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsCreatedModifiedAndDeletedFile() throws Exception
	{
		assumeTrue(System.getProperty("os.name").toLowerCase().startsWith("linux"));
		String arch = System.getProperty("os.arch");
		assumeTrue(arch.equals("amd64") || arch.equals("x86_64") || arch.equals("i386") || arch.equals("x86"));
		URL lib = JNotify.class.getClassLoader().getResource(
				"META-INF/native/" + (arch.contains("64") ? "linux64" : "linux32") + "/libjnotify.so");
		assumeNotNull(lib);
		File libDir = tmp.newFolder("lib");
		try (InputStream in = lib.openStream())
		{
			Files.copy(in, new File(libDir, "libjnotify.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File watched = tmp.newFolder("watched");

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-Djava.library.path=" + libDir.getAbsolutePath(), "-cp",
				System.getProperty("java.class.path"), Probe.class.getName(), watched.getAbsolutePath())
				.redirectErrorStream(true).start();
		assertTrue("probe timed out", p.waitFor(30, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertTrue(out, out.contains("FileCreatedEvent a.txt"));
		assertTrue(out, out.contains("FileModifiedEvent a.txt"));
		assertTrue(out, out.contains("FileDeletedEvent a.txt"));
	}

	/**
	 * Watches the folder through the driver, creates, appends to and deletes a.txt in it, and prints
	 * each file event heard until all three kinds came.
	 */
	public static class Probe
	{
		private static volatile int seen;

		public static void main(String[] args) throws Exception
		{
			File dir = new File(args[0]);
			FileChangePublisher publisher = new FileChangePublisher(new LinuxFileWatcherDriver());
			publisher.addListener((IEvent event) -> {
				FileEvent e = (FileEvent) event;
				System.out.println(e.getClass().getSimpleName() + " " + e.getFile().getName());
				System.out.flush();
				if (e instanceof FileCreatedEvent)
					seen |= 1;
				else if (e instanceof FileModifiedEvent)
					seen |= 2;
				else if (e instanceof FileDeletedEvent)
					seen |= 4;
			}, FileEvent.class);
			publisher.startWatching(dir);

			File file = new File(dir, "a.txt");
			Files.write(file.toPath(), new byte[0]);
			waitFor(1);
			try (FileOutputStream out = new FileOutputStream(file, true))
			{
				out.write("changed".getBytes(StandardCharsets.UTF_8));
			}
			waitFor(2);
			Files.delete(file.toPath());
			waitFor(4);
			publisher.stop();
			System.exit(0);
		}

		private static void waitFor(int kind) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 5000;
			while ((seen & kind) == 0 && System.currentTimeMillis() < end)
				Thread.sleep(20);
		}
	}
}
