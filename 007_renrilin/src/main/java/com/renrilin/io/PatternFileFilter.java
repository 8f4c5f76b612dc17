package com.renrilin.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts files whose safe path (or, with nameOnly, whose name) matches a regular expression;
 * filesOnly leaves out directories.
 */
public class PatternFileFilter implements FileFilter {
	private final Pattern pattern;
	private boolean nameOnly;
	private boolean filesOnly;

	public PatternFileFilter(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	public PatternFileFilter nameOnly() {
		this.nameOnly = true;
		return this;
	}

	public PatternFileFilter filesOnly() {
		this.filesOnly = true;
		return this;
	}

	public boolean accept(File file) {
		if (filesOnly && !file.isFile()) {
			return false;
		}
		String text = nameOnly ? file.getName() : FileUtility.getSafePath(file);
		return pattern.matcher(text).matches();
	}
}
