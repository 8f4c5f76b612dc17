package com.renrilin.io.path;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.Serializable;

/**
 * equals orders by path and selection but ignores type. hashCode uses only the path, which stays
 * consistent with equals.
 */
public class Path implements Serializable, Comparable<Path> {
    
    private static final long serialVersionUID = -6684947321471190618L;

    private static final String TYPE_WATCH = "w";
    private static final String TYPE_NOWATCH = "n";

    /*
     * maintain the following invariants:
     * 1) Path is always represented using the '/' separator internally
     * 2) Paths denoting directories have a trailing '/' appended
     * 3) Paths denoting files do not have a trailing '/'
     */
    private final String path;
    private String type = TYPE_WATCH;
    private boolean selected = true;

    /**
     * Builds a Path from the file's raw (non-safe) path.
     */
    public Path(File file) {
        this(file.getPath(), FileUtility.isDirectory(file));
    }

    /**
     * Construct a Path representing an existing or non-existent directory or file.
     * 
     * @param safePath
     *            the path string, not necessarily standardized.
     * @param directory
     *            whether the path should be represented and behave as a directory regardless of whether a trailing '/'
     *            or any other character is used at the end of the path
     */
    public Path(String safePath, boolean directory) {
        /*
         * TODO: Someone should be able to figure out a better way to enforce the invariant that we append a trailing '/'
         * to paths implicitly representing directories
         */
        this.path = getComparePath(FileUtility.fixSeparators(safePath), directory);
    }

    /**
     * Example: ("C:/data", true) gives "C:/data/". With directory false the string is kept as is,
     * so a trailing '/' would still make it a directory.
     */
    public static String getComparePath(String safePath, boolean directory) {
        String comparePath = safePath;
        if (directory) {
            // ensure directories have a trailing '/' to distinguish them from files as required by invariant 2)
            boolean endsInSlash = comparePath.endsWith("/");
            if (!endsInSlash) {
                comparePath += "/";
            }
        }
        return comparePath;
    }

    /**
     * @return the properly formatted, standardized path used for comparing paths; uses '/' separators; adds a trailing
     *         '/' to directories
     */
    public String getComparePath() {
        return path;
    }

    /**
     * @return The safePath for this path; uses the '/' separator character and has no trailing '/'
     *         except for roots.
     */
    public String getSafePath() {
        return getSafePath(path);
    }

    public boolean isDirectory() {
        // Being a directory is recorded only by the trailing '/'.
        return path.endsWith("/");
    }

    /**
     * "C:/" is its own name, "/a/b/" gives "b", and "/" gives an empty string.
     */
    public String getName() {
        if (isWindowsRoot(path)) {
            return path;
        }
        final String safePath = getSafePath();
        final int lastSlash = safePath.lastIndexOf('/');
        if (lastSlash > -1) {
            return safePath.substring(lastSlash + 1);
        } else {
            return safePath;
        }
    }

    /**
     * The parent always ends in '/'. Examples: "/a/b/" and "/a/b.txt" both give "/a/", "C:/x"
     * gives "C:/", and "/", "C:/" and "a" give null.
     */
    public static String getParentPath(final String safePath) {
        String parent = null;
        final int len = safePath.length();
        if (len > 1) {
            final String strippedSafePath = getSafePath(safePath);
            final int lastSlash = strippedSafePath.lastIndexOf('/');
            if (lastSlash > -1 && !isWindowsRoot(strippedSafePath)) {
                parent = strippedSafePath.substring(0, lastSlash + 1);
            }
        }

        return parent;
    }

    /**
     * safe path strips out the final '/' if it exists except in the case of a root ( /, d:/, c:/ )
     * 
     * @param slashFreePath
     *            - path to strip trailing '/'
     */
    public static String getSafePath(final String slashFreePath) {
        final int len = slashFreePath.length();
        if (len > 1 && !isWindowsRoot(slashFreePath)) {
            if (slashFreePath.endsWith("/")) {
                return slashFreePath.substring(0, len - 1);
            } else {
                return slashFreePath;
            }
        } else {
            return slashFreePath;
        }
    }

    public String getParentPath() {
        return getParentPath(path);
    }

    public FileId getFileId() {
        final String safePath = getSafePath();
        return FileId.getFileId(safePath);
    }

    public String getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Deselecting also sets nowatch. Selecting again does not restore watch.
     */
    public Path setSelected(boolean selected) {
        this.selected = selected;
        if (!this.selected) {
            setWatch(false);
        }
        return this;
    }

    /**
     * Set the type of the path
     * 
     * @param type
     *            w=watch, n=nowatch
     */
    public Path setType(String type) {
        // Any other value is ignored, and the type is left unchanged.
        if (TYPE_WATCH.equals(type) || TYPE_NOWATCH.equals(type)) {
            this.type = type;
        }
        return this;
    }

    public boolean isWatch() {
        return TYPE_WATCH.equals(type);
    }

    public Path setWatch(boolean watch) {
        type = watch ? TYPE_WATCH : TYPE_NOWATCH;
        return this;
    }

    public boolean contains(Path child) {
        return contains(child.path);
    }

    /**
     * @param childPath
     *            the compare path to match against; must also end in '/' if representing a directory
     * @return whether this Path contains childPath
     */
    boolean contains(String childPath) {
        // The directory's trailing '/' keeps "/a/b/" from containing "/a/bc". Paths under
        // "/Volumes/" are contained only by paths that are also under "/Volumes/", so "/" does not
        // contain them.
        if (path.length() <= childPath.length()) {
            if (childPath.startsWith("/Volumes/") && !path.startsWith("/Volumes/")) {
                return false;
            }
            return childPath.startsWith(path);
        }
        return false;
    }

    /**
     * Equal path strings sort the selected Path first, so a TreeSet keeps both selections of the
     * same path as separate entries.
     */
    public int compareTo(Path another) {
        int compare = path.compareTo(another.path);
        if (compare == 0) {
            compare = (selected == another.selected ? 0 : (selected ? -1 : 1));
        }
        return compare;
    }

    @Override
    public boolean equals(final Object obj) {
        final boolean equals;
        if (obj != null && obj instanceof Path) {
            equals = compareTo((Path) obj) == 0;
        } else {
            equals = false;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * Example: a selected watched "/a/" gives "+/a/;w". PathSet.getChecksum is built from these
     * strings.
     */
    public String getChecksumString() {
        StringBuilder checksum = new StringBuilder();
        checksum.append(selected ? "+" : "-").append(path).append(";").append(type);
        return checksum.toString();
    }

    // TODO: can we use the checksum string here?
    @Override
    public String toString() {
        StringBuilder checksum = new StringBuilder();
        checksum.append(selected ? "+" : "-").append(path).append(";").append(type);
        return checksum.toString();
    }

    public static boolean isWindowsRoot(String safePath) {
        // The pattern must match the whole string: "C:/" matches, but "C:" and "C:/x" do not.
        return safePath.matches(".:/");
    }
}
