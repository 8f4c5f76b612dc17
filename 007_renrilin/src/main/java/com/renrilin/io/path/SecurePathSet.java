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

	public SecurePathSet(PathSet pathSet) {
		this.pathSet = pathSet;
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
