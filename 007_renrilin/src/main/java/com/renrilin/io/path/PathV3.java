package com.renrilin.io.path;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Locale;

/**
 * A path of a file backed up under a backup plan, as given to a restore. Whether it contains
 * other paths may ignore case: by default it does on Windows and Mac, whose file systems ignore
 * case.
 */
public class PathV3 extends Path {
	private static final long serialVersionUID = 1L;

	/** The plan (a com.renrilin.keys.PlanUid) the path was backed up under; null when unknown. */
	private final Object planUid;
	private boolean caseSensitive = !(SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Macintosh));

	public PathV3(String safePath, Object planUid, boolean directory, boolean selected) {
		super(safePath, directory);
		this.planUid = planUid;
		setSelected(selected);
	}

	public Object getPlanUid() {
		return planUid;
	}

	public void setCaseSensitivity(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	@Override
	boolean contains(String childPath) {
		if (caseSensitive) {
			return super.contains(childPath);
		}
		String path = getComparePath().toLowerCase(Locale.ROOT);
		String child = childPath.toLowerCase(Locale.ROOT);
		return path.length() <= child.length() && child.startsWith(path)
				&& (!child.startsWith("/volumes/") || path.startsWith("/volumes/"));
	}
}
