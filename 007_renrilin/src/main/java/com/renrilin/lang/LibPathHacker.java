package com.renrilin.lang;

import java.io.File;

/**
 * Adds directories to the native library search path as seen by libraries that read it when they
 * load (JNA reads jna.library.path and java.library.path at lookup time).
 */
public final class LibPathHacker {

	private LibPathHacker() {
	}

	public static synchronized void addDir(String dir) {
		String abs = new File(dir).getAbsolutePath();
		for (String property : new String[] { "java.library.path", "jna.library.path" }) {
			String current = System.getProperty(property, "");
			boolean present = false;
			for (String p : current.split(File.pathSeparator)) {
				if (p.equals(abs)) {
					present = true;
				}
			}
			if (!present) {
				System.setProperty(property, current.isEmpty() ? abs : current + File.pathSeparator + abs);
			}
		}
	}
}
