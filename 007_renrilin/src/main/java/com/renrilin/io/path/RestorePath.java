package com.renrilin.io.path;

/**
 * A path chosen for restore. It keeps the file id the backup recorded for it, which need not be
 * the id its path gives on this computer (e.g. a file backed up from another operating system).
 */
public class RestorePath extends Path {
	private static final long serialVersionUID = 1L;

	private final FileId fileId;

	public RestorePath(String safePath, boolean directory, FileId fileId) {
		super(safePath, directory);
		this.fileId = fileId;
	}

	@Override
	public FileId getFileId() {
		return fileId;
	}
}
