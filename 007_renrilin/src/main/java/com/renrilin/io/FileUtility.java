package com.renrilin.io;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.Path;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers. A "safe path" is an absolute path with '/' separators and no trailing '/' except
 * for roots ("/", "C:/").
 */
public final class FileUtility {
	private static final Logger log = Logger.getLogger(FileUtility.class.getName());

	private static final String VOLUMES = "/Volumes/";

	/** Directory name endings the Mac Finder shows as a single file. */
	private static final String[] BUNDLE_EXTENSIONS = { ".app", ".bundle", ".framework", ".pkg", ".mpkg", ".plugin", ".kext",
			".rtfd", ".pages", ".numbers", ".key", ".xcodeproj", ".photoslibrary" };

	private FileUtility() {
	}

	public static String fixSeparators(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * Uses the separator of the given OS: '\' for Windows, '/' otherwise.
	 */
	public static String fixSeparatorsToOs(String path, Os os) {
		if (path == null) {
			return null;
		}
		return os == Os.Windows ? path.replace('/', '\\') : path.replace('\\', '/');
	}

	public static String getSafePath(File file) {
		return Path.getSafePath(fixSeparators(file.getAbsolutePath()));
	}

	public static boolean isDirectory(File file) {
		return file.isDirectory();
	}

	/**
	 * Same file when the safe paths match; case is ignored on Windows.
	 */
	public static boolean equals(String path1, String path2) {
		if (path1 == null || path2 == null) {
			return path1 == path2;
		}
		String a = getSafePath(new File(path1));
		String b = getSafePath(new File(path2));
		return SystemProperties.isOs(Os.Windows) ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	/**
	 * The path of the file with the prefix put before its name, e.g. ("/a/b.txt", "my.") gives
	 * "/a/my.b.txt".
	 */
	public static String prepend(File file, String prefix) {
		File parent = file.getParentFile();
		String name = prefix + file.getName();
		return parent == null ? name : new File(parent, name).getPath();
	}

	/**
	 * A windows root as a relative name, e.g. "C:/" gives "C".
	 */
	public static String nonAbsolute(String path) {
		return path.replace(":", "").replace("/", "").replace("\\", "");
	}

	public static boolean mkdirs(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Makes sure the parent directories of the file exist.
	 * 
	 * @return true when they exist afterwards
	 */
	public static boolean ensurePath(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		return parent == null || mkdirs(parent);
	}

	public static boolean ensurePath(String path) {
		return ensurePath(new File(path));
	}

	/**
	 * Deletes the file, or the directory with everything in it (links are removed, not followed).
	 * 
	 * @return true when nothing is left
	 */
	public static boolean deleteAll(File file) {
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteAll(child);
				}
			}
		}
		return file.delete() || !file.exists();
	}

	/**
	 * Copies the file (with its modified time); a directory as destination receives a file of the
	 * same name.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		if (dest.isDirectory()) {
			dest = new File(dest, src.getName());
		}
		ensurePath(dest);
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * Copies each file (not directories) into the directory; a null list copies nothing.
	 */
	public static void copyFiles(File destDir, File[] files) throws IOException {
		if (files == null) {
			return;
		}
		mkdirs(destDir);
		for (File f : files) {
			if (f.isFile()) {
				copyFile(f, destDir);
			}
		}
	}

	/**
	 * @throws java.io.FileNotFoundException when the file is missing
	 */
	public static byte[] readBytes(String filename) throws IOException {
		try (InputStream in = new FileInputStream(filename)) {
			return in.readAllBytes();
		}
	}

	public static void writeBytes(String filename, byte[] bytes) throws IOException {
		writeBytes(new File(filename), bytes);
	}

	public static void writeBytes(File file, byte[] bytes) throws IOException {
		ensurePath(file);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	/**
	 * Writes to a temporary file beside the target, forces it to disk, then moves it over the
	 * target, so the target holds either the old or the whole new content.
	 */
	public static void writeBytesParanoid(String filename, byte[] bytes) throws IOException {
		File file = new File(filename);
		ensurePath(file);
		File tmp = new File(file.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(bytes);
			out.getFD().sync();
		}
		try {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * The MD5 of the file's bytes; a directory has none, so it gets the MD5 of no bytes.
	 */
	public static MD5Value generateFileChecksum(File file) throws IOException {
		MD5 md5 = new MD5();
		if (file.isDirectory()) {
			return new MD5Value(md5.getValue());
		}
		byte[] buf = new byte[64 * 1024];
		try (InputStream in = new FileInputStream(file)) {
			int n;
			while ((n = in.read(buf)) > 0) {
				md5.update(buf, 0, n);
			}
		}
		return new MD5Value(md5.getValue());
	}

	/**
	 * Total length of the file, or of all files below the directory.
	 */
	public static long calcDiskUsage(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long total = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!Files.isSymbolicLink(child.toPath())) {
					total += calcDiskUsage(child);
				}
			}
		}
		return total;
	}

	/**
	 * True when another holder has a lock on the file, so it cannot be locked now.
	 */
	public static boolean isLocked(File file) {
		if (!file.isFile()) {
			return false;
		}
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel ch = raf.getChannel()) {
			FileLock lock = ch.tryLock();
			if (lock == null) {
				return true;
			}
			lock.release();
			return false;
		} catch (OverlappingFileLockException e) {
			return true;
		} catch (IOException e) {
			// no write access at all: reading may still work, so it does not count as locked
			log.log(Level.FINEST, "isLocked: " + file + ", " + e, e);
			return false;
		}
	}

	/**
	 * A directory the Mac shows as a single file, e.g. "/Applications/Mail.app/".
	 */
	public static boolean isBundle(String path) {
		String p = Path.getSafePath(fixSeparators(path)).toLowerCase(Locale.ENGLISH);
		for (String ext : BUNDLE_EXTENSIONS) {
			if (p.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isVolume(File file, Os os) {
		return isSafePathAVolume(getSafePath(file), os);
	}

	/**
	 * Windows: a drive root such as "C:/". Mac: a mount under /Volumes, e.g. "/Volumes/Disk".
	 * Others: the root "/".
	 */
	public static boolean isSafePathAVolume(String safePath, Os os) {
		String p = Path.getSafePath(fixSeparators(safePath));
		if (os == Os.Windows) {
			return Path.isWindowsRoot(p);
		} else if (os == Os.Macintosh) {
			return p.startsWith(VOLUMES) && p.length() > VOLUMES.length() && p.indexOf('/', VOLUMES.length()) < 0;
		}
		return "/".equals(p);
	}

	/**
	 * The volume a path is on: "Disk" for "/Volumes/Disk/a", "C:" for "C:/a", else null.
	 */
	public static String getVolumeName(String path) throws IOException {
		String p = fixSeparators(path);
		if (p.startsWith(VOLUMES) && p.length() > VOLUMES.length()) {
			int end = p.indexOf('/', VOLUMES.length());
			return end < 0 ? p.substring(VOLUMES.length()) : p.substring(VOLUMES.length(), end);
		}
		if (p.length() >= 2 && p.charAt(1) == ':' && Character.isLetter(p.charAt(0))) {
			return p.substring(0, 2).toUpperCase(Locale.ENGLISH);
		}
		return null;
	}

	public static boolean isValidFilenameCharacter(char c, Os os) {
		if (c == '/' || c == 0) {
			return false;
		}
		if (os == Os.Windows) {
			return c >= 32 && "\\:*?\"<>|".indexOf(c) < 0;
		} else if (os == Os.Macintosh) {
			return c != ':';
		}
		return true;
	}

	public static void gzip(File src, File dest) throws IOException {
		ensurePath(dest);
		try (InputStream in = new FileInputStream(src); OutputStream out = new GZIPOutputStream(new FileOutputStream(dest))) {
			in.transferTo(out);
		}
	}

	public static void gunzip(File src, File dest) throws IOException {
		ensurePath(dest);
		try (InputStream in = new GZIPInputStream(new FileInputStream(src)); OutputStream out = new FileOutputStream(dest)) {
			in.transferTo(out);
		}
	}

	/**
	 * Extracts every entry of the zip file below the directory; entries that would land outside it
	 * are refused.
	 */
	public static void unzip(File zip, File destDir) throws IOException {
		String base = destDir.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(destDir, entry.getName());
				if (!out.getCanonicalPath().startsWith(base)) {
					throw new IOException("Zip entry outside of target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					mkdirs(out);
				} else {
					ensurePath(out);
					try (OutputStream os = new FileOutputStream(out)) {
						in.transferTo(os);
					}
				}
			}
		}
	}
}
