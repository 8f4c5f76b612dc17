package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.path.Path;
import com.renrilin.utils.Os;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * File operations as an injectable service (so they can be replaced in tests); see FileUtility.
 */
public class FileUtilityService {

	public File newFile(String path) {
		return new File(path);
	}

	public boolean exists(java.nio.file.Path path) {
		return Files.exists(path);
	}

	public boolean isDirectory(File file) {
		return FileUtility.isDirectory(file);
	}

	public boolean mkdirs(File dir) {
		return FileUtility.mkdirs(dir);
	}

	public boolean ensurePath(File file) {
		return FileUtility.ensurePath(file);
	}

	public File[] listFiles(File dir, FileFilter filter) {
		return dir.listFiles(filter);
	}

	public boolean deleteAll(File file) {
		return FileUtility.deleteAll(file);
	}

	public boolean deleteAll(java.nio.file.Path path) {
		return FileUtility.deleteAll(path.toFile());
	}

	/**
	 * @param contentsOnly keep the directory itself, deleting what is in it
	 * @param followLinks also delete what linked directories inside hold
	 * @return true when everything meant to go is gone
	 */
	public boolean deleteAll(File file, boolean contentsOnly, boolean followLinks) {
		if (!contentsOnly) {
			return followLinks ? deleteFollowingLinks(file) : FileUtility.deleteAll(file);
		}
		boolean all = true;
		File[] children = file.listFiles();
		if (children != null) {
			for (File c : children) {
				all &= followLinks ? deleteFollowingLinks(c) : FileUtility.deleteAll(c);
			}
		}
		return all;
	}

	private static boolean deleteFollowingLinks(File file) {
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (File c : children) {
				deleteFollowingLinks(c);
			}
		}
		return file.delete() || !file.exists();
	}

	public void move(java.nio.file.Path source, java.nio.file.Path target, CopyOption... options) throws IOException {
		Files.move(source, target, options);
	}

	public long getUsableSpace(java.nio.file.Path path) throws IOException {
		return Files.getFileStore(path).getUsableSpace();
	}

	/**
	 * The safe path of the file as written on the given OS: '/' separators, and on Windows a
	 * drive letter in upper case (e.g. "C:/Users/x").
	 */
	public String getSafePath(File file, Os os) {
		String safePath = Path.getSafePath(FileUtility.fixSeparators(file.getAbsolutePath()));
		if (os == Os.Windows && safePath.length() > 1 && safePath.charAt(1) == ':') {
			safePath = Character.toUpperCase(safePath.charAt(0)) + safePath.substring(1);
		}
		return safePath;
	}

	public MD5Value generateFileChecksum(File file) throws IOException {
		return FileUtility.generateFileChecksum(file);
	}

	/**
	 * @return the SHA-1 digest in lower case hex
	 */
	public String generateSHA1Checksum(File file) throws IOException, NoSuchAlgorithmException {
		return HexFormat.of().formatHex(digest(file, "SHA-1"));
	}

	public SHA256Value generateSha256Checksum(File file) throws IOException, NoSuchAlgorithmException {
		return new SHA256Value(digest(file, "SHA-256"));
	}

	private static byte[] digest(File file, String algorithm) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		byte[] buf = new byte[64 * 1024];
		try (InputStream in = new FileInputStream(file)) {
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		}
		return md.digest();
	}
}
