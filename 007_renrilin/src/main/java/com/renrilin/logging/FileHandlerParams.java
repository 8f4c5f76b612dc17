/*
 * Plain value holder: the constructors and setters take any values unchecked. Equality and hash
 * cover all five settings, so two instances with the same settings compare equal whatever their
 * origin.
 */
package com.renrilin.logging;

import java.io.Serializable;
import java.util.logging.Level;

/**
 * The settings of a java.util.logging.FileHandler: file pattern, size limit per file in bytes,
 * number of files, whether to append, and the level it logs (ALL by default).
 */
public class FileHandlerParams implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; the no-argument constructor leaves it null.
	 */
	private String pattern;
	/**
	 * 0 unless set, which a java.util.logging.FileHandler takes as no size limit per file.
	 */
	private int limit;
	private int count = 1;
	private boolean append = true;
	private Level level = Level.ALL;

	public FileHandlerParams() {
	}

	/**
	 * Leaves level at its default ALL. A caller wanting another level must call setLevel
	 * afterwards, as the XML transformer does.
	 */
	public FileHandlerParams(String pattern, int limit, int count, boolean append) {
		this.pattern = pattern;
		this.limit = limit;
		this.count = count;
		this.append = append;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FileHandlerParams)) {
			return false;
		}
		FileHandlerParams p = (FileHandlerParams) o;
		// Objects.equals lets pattern and level be null on either side.
		return java.util.Objects.equals(pattern, p.pattern) && limit == p.limit && count == p.count && append == p.append
				&& java.util.Objects.equals(level, p.level);
	}

	@Override
	public int hashCode() {
		// Built from the same five fields as equals, so equal objects always share a hash.
		return java.util.Objects.hash(pattern, limit, count, append, level);
	}

	@Override
	public String toString() {
		return "FileHandlerParams[pattern=" + pattern + ", limit=" + limit + ", count=" + count + ", append=" + append + ", level=" + level + "]";
	}
}
