package com.renrilin.backup.save;

import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.io.path.FileId;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The files waiting to be backed up, one todo per file id, kept in file id order and saved to one
 * file on commit. The file is written to a temp file and renamed, so a crash leaves the last
 * committed set; a file that cannot be read is dropped and open() throws BplusTreeCleared, so the
 * owner rescans.
 */
public class FileTodoSet {
	private static final Logger log = Logger.getLogger(FileTodoSet.class.getName());

	private static final int FORMAT = 1;
	private static final String TMP = ".tmp";

	private final String path;
	private final TreeMap<FileId, FileTodoIndex> todos = new TreeMap<FileId, FileTodoIndex>();
	private boolean open;
	private boolean dirty;
	private long totalSourceLength;

	public FileTodoSet(String path) {
		this.path = path;
	}

	/**
	 * Moves a set saved under an older name to the new one.
	 */
	public static void renameFiles(String fromPath, String toPath) {
		File from = new File(fromPath);
		File to = new File(toPath);
		if (from.exists() && !to.exists() && !from.renameTo(to)) {
			log.warning("Unable to rename file todo set " + from + " to " + to);
		}
	}

	public synchronized void open() throws IOException {
		if (open) {
			return;
		}
		todos.clear();
		totalSourceLength = 0;
		dirty = false;
		open = true;
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		try {
			FileInputStream fileIn = new FileInputStream(file);
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new BufferedInputStream(fileIn));
				if (in.readInt() != FORMAT) {
					throw new IOException("Unknown file todo set format");
				}
				int num = in.readInt();
				for (int i = 0; i < num; i++) {
					put((FileTodoIndex) in.readObject());
				}
			} finally {
				if (in != null) {
					in.close();
				} else {
					fileIn.close();
				}
			}
		} catch (Exception e) {
			todos.clear();
			totalSourceLength = 0;
			file.delete();
			throw new BplusTreeCleared("File todo set unreadable and cleared: " + path + ", " + e);
		}
	}

	public synchronized boolean isOpen() {
		return open;
	}

	/**
	 * Saves and forgets the todos; open() loads them again.
	 */
	public synchronized void close() {
		if (open) {
			try {
				commit();
			} catch (IOException e) {
				log.warning("Unable to commit file todo set on close " + path + ", " + e);
			}
			todos.clear();
			totalSourceLength = 0;
			open = false;
		}
	}

	public synchronized void commit() throws IOException {
		if (!open || !dirty) {
			return;
		}
		File file = new File(path);
		File tmp = new File(path + TMP);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
		try {
			out.writeInt(FORMAT);
			out.writeInt(todos.size());
			for (FileTodoIndex index : todos.values()) {
				out.writeObject(index);
			}
		} finally {
			out.close();
		}
		if (!tmp.renameTo(file)) {
			file.delete();
			if (!tmp.renameTo(file)) {
				throw new IOException("Unable to save file todo set " + path);
			}
		}
		dirty = false;
	}

	public synchronized void clear() throws IOException {
		todos.clear();
		totalSourceLength = 0;
		dirty = true;
		commit();
	}

	/**
	 * Adds or replaces the todo of the index's file.
	 *
	 * @return the todo it replaced, or null if the file had none
	 */
	public synchronized FileTodoIndex addFileTodoIndex(FileTodoIndex index) throws IOException {
		checkOpen();
		dirty = true;
		return put(index);
	}

	private FileTodoIndex put(FileTodoIndex index) {
		FileTodoIndex existing = todos.put(index.getFileId(), index);
		if (existing != null) {
			totalSourceLength -= existing.getSourceLength();
		}
		totalSourceLength += index.getSourceLength();
		return existing;
	}

	/**
	 * @return whether the file had a todo
	 */
	public synchronized boolean removeFileTodoIndex(FileId fileId) throws IOException {
		checkOpen();
		FileTodoIndex existing = todos.remove(fileId);
		if (existing != null) {
			totalSourceLength -= existing.getSourceLength();
			dirty = true;
		}
		return existing != null;
	}

	public synchronized FileTodoIndex getFileTodoIndex(FileId fileId) throws IOException {
		checkOpen();
		return todos.get(fileId);
	}

	/**
	 * The todo after the given one in file id order, the first one for null; null past the last one
	 * (the next call with null starts over).
	 */
	public synchronized FileTodoIndex getNextFileTodo(FileTodoIndex previous) throws IOException {
		checkOpen();
		Map.Entry<FileId, FileTodoIndex> next = (previous == null) ? todos.firstEntry() : todos.higherEntry(previous
				.getFileId());
		return next != null ? next.getValue() : null;
	}

	public synchronized int getNumTodos() {
		return todos.size();
	}

	/**
	 * The bytes the todos had when found.
	 */
	public synchronized long getTotalSourceLength() {
		return totalSourceLength;
	}

	/**
	 * Replaces this set's todos with those of the other set and saves them.
	 */
	public void copyFromAnother(FileTodoSet another) throws IOException {
		ArrayList<FileTodoIndex> copy;
		synchronized (another) {
			copy = new ArrayList<FileTodoIndex>(another.todos.values());
		}
		synchronized (this) {
			checkOpen();
			todos.clear();
			totalSourceLength = 0;
			for (Iterator<FileTodoIndex> iter = copy.iterator(); iter.hasNext();) {
				put(iter.next());
			}
			dirty = true;
			commit();
		}
	}

	private void checkOpen() throws IOException {
		if (!open) {
			throw new IOException("File todo set is not open: " + path);
		}
	}

	@Override
	public synchronized String toString() {
		return "FileTodoSet[" + path + ", open=" + open + ", #todos=" + todos.size() + ", bytes=" + totalSourceLength + "]";
	}
}
