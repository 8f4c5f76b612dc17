package com.renrilin.io.path;

import java.io.Serializable;
import java.util.Collection;

/**
 * The backup selection of a source as kept with its archive, where paths are given as secure
 * compare paths (the form FileManifest.getSecureComparePath produces), so a destination can apply
 * the selection without knowing more of the source.
 */
public class SecurePathSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private final PathSet pathSet;

	private SecurePathSet(PathSet pathSet) {
		this.pathSet = pathSet;
	}

	/**
	 * The source's selection in secure form: each path becomes the file ids of its folders from the
	 * root down and its own, e.g. "/a/b.txt" gives id("/") + "/" + id("/a") + "/" + id("/a/b.txt").
	 */
	public static SecurePathSet fromPathSet(PathSet pathSet) {
		PathSet securePathSet = new PathSet();
		for (Path path : pathSet.getAllPaths()) {
			String securePath = path.getFileId() + (path.isDirectory() ? "/" : "");
			for (String p = path.getParentPath(); p != null; p = Path.getParentPath(p)) {
				securePath = FileId.getFileId(Path.getSafePath(p)) + "/" + securePath;
			}
			securePathSet.addPath(new Path(securePath, path.isDirectory()).setSelected(path.isSelected()));
		}
		return new SecurePathSet(securePathSet);
	}

	public Collection<Path> getAllPaths() {
		return pathSet.getAllPaths();
	}

	/**
	 * True when the path is selected, or is a directory above a path of the set (so it must be
	 * kept to reach the selected paths).
	 */
	public boolean isSelectedOrParent(String secureComparePath, boolean isDirectory) {
		return pathSet.isSelected(Path.getComparePath(secureComparePath, isDirectory))
				|| pathSet.isParentOfPathSet(secureComparePath, isDirectory);
	}

	@Override
	public String toString() {
		return "SecurePathSet[" + pathSet + "]";
	}
}
