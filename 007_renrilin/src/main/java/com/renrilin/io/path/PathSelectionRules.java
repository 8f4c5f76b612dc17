/*
 * Decides whether a path is selected by combining system excludes, user excludes and a PathSet.
 * getSelectedCode checks the system patterns first, then the user patterns, and only then asks the
 * PathSet, so an excluded path is reported as not selectable even inside a selected tree. Every
 * boolean isSelected form reduces to that code being SELECTED. isSelectedOrParent also accepts
 * directories that lie above a selected top-level path.
 */
package com.renrilin.io.path;

import com.renrilin.utils.PatternList;

import java.io.File;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class PathSelectionRules {
    private static final Logger log = Logger.getLogger(PathSelectionRules.class.getName());

    /**
     * Codes returned by getSelectedCode; only SELECTED counts as selected, and the two
     * NOT_SELECTABLE codes tell which exclude list matched.
     */
    public static final int SELECTED = 0;
    public static final int NOT_SELECTED = 1;
    public static final int NOT_SELECTABLE_USER_EXCLUDE = 2;
    public static final int NOT_SELECTABLE_SYSTEM_EXCLUDE = 3;

    private final PathSet pathSet;
    private final PatternList userExcludes;
    private final PatternList systemExcludes;

    public PathSelectionRules(PathSet pathSet, PatternList userExcludes, PatternList systemExcludes) {
        this.pathSet = pathSet;
        this.userExcludes = userExcludes;
        this.systemExcludes = systemExcludes;
    }

    public boolean isWithinPathSet(final Path path) {
        // Ignores both exclude lists; only the PathSet decides.
        final boolean selected = pathSet.isSelected(path.getComparePath());
        return selected;
    }

    public boolean isExcluded(Path path) {
        String comparePath = path.getComparePath();
        // Same order as getSelectedCode, so a path that matches both lists is reported there as a
        // system exclude.
        if (systemExcludes.match(comparePath)) {
            return true;
        }
        if (userExcludes.match(comparePath)) {
            return true;
        }
        return false;
    }

    public boolean isSelected(File path) {
        return SELECTED == getSelectedCode(path);
    }

    public boolean isSelected(Path path) {
        return SELECTED == getSelectedCode(path);
    }

    /**
     * The raw string gets a trailing '/' when directory is true, but its separators are not fixed
     * here, unlike in the Path constructors.
     */
    public boolean isSelected(String path, boolean directory) {
        return SELECTED == getSelectedCode(Path.getComparePath(path, directory));
    }

    public boolean isSelectedOrParent(Path path) {
        return isSelectedOrParent(path.getComparePath(), path.isDirectory());
    }

    public boolean isSelectedOrParent(String path, boolean directory) {
        // A directory passes if it is selected itself or if a selected top-level path lies under
        // it, e.g. "/Users/" when "/Users/testuser/" is selected.
        return isSelected(path, directory) || pathSet.isParentOfPathSet(path, directory);
    }

    public int getSelectedCode(File path) {
        // Builds the Path from the file's raw path and its directory flag.
        return getSelectedCode(new Path(path));
    }

    public int getSelectedCode(Path path) {
        return getSelectedCode(path.getComparePath());
    }

    private int getSelectedCode(String comparePath) {
        if (systemExcludes.match(comparePath)) {
            return NOT_SELECTABLE_SYSTEM_EXCLUDE;
        }
        if (userExcludes.match(comparePath)) {
            return NOT_SELECTABLE_USER_EXCLUDE;
        }
        final boolean selected = pathSet.isSelected(comparePath);
        return (selected ? SELECTED : NOT_SELECTED);
    }

    public Collection<Path> getTopLevelPaths() {
        return pathSet.getTopLevelPaths();
    }

    public Collection<Path> getAllSelectedPaths() {
        return pathSet.getAllSelectedPaths();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("PathSelectionRules[");
        buffer.append("pathSet = ").append(pathSet);
        buffer.append(", userExcludes = ").append(userExcludes);
        if (log.isLoggable(Level.FINER)) {
            // System excludes are listed only when FINER logging is on.
            buffer.append(", systemExcludes = ").append(systemExcludes);
        }
        buffer.append("]");
        return buffer.toString();
    }
    
    public static void main(String[] args) {
        // Case-insensitive: matches names ending in ".exe" and anything below such a name, so
        // "file.exe" prints matches=true.
        Pattern p = Pattern.compile("(?i).*\\Q.exe\\E($|/.*)");
        String test = "file.exe";
        boolean matches = p.matcher(test).matches();
        System.out.println("matches=" + matches);
    }
}
