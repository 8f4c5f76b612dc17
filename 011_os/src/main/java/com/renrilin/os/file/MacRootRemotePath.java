/*
 * Wraps a file's absolute path as a RemotePath, passing true to the parent constructor, and keeps
 * a separate name beside it.
 */
package com.renrilin.os.file;

import java.io.File;

public class MacRootRemotePath extends RemotePath {

	private static final long serialVersionUID = -5102641476353551907L;
	final private String name;

	public MacRootRemotePath(String name, File file) {
		super(file.getAbsolutePath(), true);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
