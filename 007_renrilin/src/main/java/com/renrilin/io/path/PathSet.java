/*
 * Keeps chosen paths as selected and unselected entries, where the deepest entry containing a path
 * decides whether that path is selected. Entries sit in a TreeSet ordered descending by compare
 * path, so a deeper path is met before its ancestors. addPath drops the entries under the new one,
 * inserts it and then prunes entries that only repeat their parent's selection. The top-level list
 * and the checksum are derived from this set, and reads and writes of the set lock on the set
 * itself.
 */
package com.renrilin.io.path;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PathSet implements Serializable, Cloneable {
    
    private static final long serialVersionUID = -8317300220275558003L;
    private static final Logger log = Logger.getLogger(PathSet.class.getName());
    
    private Os os;
    /**
     * Descending order through ReversePathComparator: "/a/b/" is met before "/a/", so the first
     * containing entry that isSelected finds is the deepest one.
     */
    private final TreeSet<Path> paths = new TreeSet<Path>(new ReversePathComparator());
    /**
     * Set by clear() or when prune leaves no entries; it feeds the checksum, so an emptied set
     * differs from a fresh one.
     */
    private boolean cleared = false;
    /**
     * This cache is rebuilt lazily. addPath, removeEntry and clear discard it, and it is transient, so copies
     * and deserialized sets rebuild it.
     */
    private transient List<Path> topLevelPaths;

    public Os getOs() {
        // Resolved lazily from the system properties when no platform was set, so a set that was
        // deserialized or built without setOs still gets an Os.
        if (os == null) {
            os = SystemProperties.getOs();
        }
        return os;
    }

    public void setOs(final Os os) {
        this.os = os;
    }

    public boolean addPath(File path) {
        return addPath(new Path(path));
    }
    
    /**
     * Adds a path
     * 
     * @return true if the path was not already in the set
     */
    public boolean addPath(final Path path) {
        boolean added;
        synchronized (paths) {
            // Discarded before the contains check, so the top-level list is rebuilt even when
            // nothing is added.
            topLevelPaths = null;
            added = !paths.contains(path);
            if (added) {
                // Clears the new path's subtree first, including an entry for the same path with
                // the other selection, which the comparator treats as distinct so contains misses
                // it. prune then drops the new entry if it repeats its parent: adding selected
                // "/a/b/" under selected "/a/" leaves only "/a/".
                removeMatches(path);
                paths.add(path);
                prune();
            }
        }
        return added;
    }
    
    /**
     * Marks a path as not selected and adds it to the set
     */
    public boolean removePath(final File path) {
        final Path ndirPath = new Path(path);
        return removePath(ndirPath);
    }

    public boolean removePath(final Path path) {
        // Changes the caller's Path: it becomes unselected and of type nowatch before it is
        // stored.
        path.setSelected(false);
        return addPath(path);
    }

    private void removeMatches(final Path parent) {
        final Iterator<Path> iter = paths.iterator();
        while (iter.hasNext()) {
            final Path path = iter.next();
            // Path.contains is a prefix test on compare paths, so the parent itself matches as
            // well as everything beneath it.
            if (parent.contains(path)) {
                iter.remove();
            }
        }
    }

    public Object clone() {
        try {
            // Any failure of the serialized copy is rethrown unchecked, so callers never see
            // CloneNotSupportedException.
            final Object o = Serializer.copy(this);
            return o;
        } catch (final Throwable e) {
            throw new RuntimeException("Unable to clone PathSet.", e);
        }
    }
    
    /**
     * Removes entries whose selection matches that of their parent, and unselected
     * entries that have no parent.
     */
    private void prune() {
        Iterator<Path> iter = paths.iterator();
        while (iter.hasNext()) {
            final Path path = iter.next();
            boolean selected = path.isSelected();
            if (!selected && path.getComparePath().startsWith(":")) {
                continue;
            }
            // getParentPath keeps the trailing '/', so the lookup matches directory entries; for a
            // root it is null.
            String parentPath = path.getParentPath();
            if (parentPath != null) {
                boolean parentSelected = isSelected(parentPath);
                // An entry is redundant when it agrees with its nearest containing entry; with no
                // containing entry isSelected is false, so a top unselected path is dropped and a
                // selected one kept.
                if ((selected && parentSelected) || (!selected && !parentSelected)) {
                    iter.remove();
                }
            } else {
                // Roots such as "/" and "C:/" have no parent, so only their selected entries stay.
                if (!selected) {
                    iter.remove();
                }
            }
        }
        // Emptying the set through pruning also counts as cleared.
        cleared = paths.isEmpty();
    }

    public void clear() {
        synchronized (paths) {
            paths.clear();
            topLevelPaths = null;
            cleared = true;
        }
    }
    
    public boolean isCleared() {
        return cleared;
    }
    
    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    /**
     * Gets a collection of the selected top level paths.
     */
    public Collection<Path> getTopLevelPaths() {
        ArrayList<Path> list;
        synchronized (paths) {
            loadTopLevelPaths();
            list = new ArrayList<Path>(topLevelPaths);
        }
        return list;
    }

    private void loadTopLevelPaths() {
        synchronized (paths) {
            if (topLevelPaths == null) {
                topLevelPaths = new ArrayList<Path>(paths);
                // Reversing gives ascending order, so each ancestor comes before its descendants;
                // a selected path is dropped when the last kept path contains it. For example,
                // selected "/a/", "/a/b/" and "/c/" keep "/a/" and "/c/".
                Collections.reverse(topLevelPaths);
                Path previous = null;
                Iterator<Path> iter = topLevelPaths.iterator();
                while (iter.hasNext()) {
                    final Path path = iter.next();
                    if (path.isSelected()) {
                        if (previous != null && previous.contains(path)) {
                            iter.remove();
                        } else {
                            previous = path;
                        }
                    } else {
                        // Unselected entries only carve holes and are never top level.
                        iter.remove();
                    }
                }
            }
        }
    }
    
    public List<FileId> getTopLevelFileIds() {
        Collection<Path> selected = getTopLevelPaths();
        // Follows the order of getTopLevelPaths, with one FileId per path taken from its safe
        // path.
        List<FileId> fileIds = new ArrayList<FileId>(selected.size());
        for (Path path : selected) {
            FileId fileId = path.getFileId();
            fileIds.add(fileId);
        }
        return fileIds;
    }

    /**
     * Returns true if the specified path is a parent of an included path.
     */
    public boolean isParentOfPathSet(final String potentialParentPath, final boolean isDirectory) {
        // Only directories can be parents; "/Users" becomes "/Users/" and counts when a selected
        // top-level path such as "/Users/testuser/Docs/" starts with it.
        if (isDirectory) {
            
            Path parent = new Path(potentialParentPath, isDirectory);
            
            synchronized (paths) {
                loadTopLevelPaths();
                for (Path topLevelPath : topLevelPaths) {
                    if (parent.contains(topLevelPath)) {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("Path is a parent of the path set - path=" + potentialParentPath);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * See if the specified path is selected.
     * 
     * @return true if the path is a child of a selected path...
     */
    public boolean isSelected(File path) {
        return isSelected(new Path(path));
    }

    public boolean isSelected(Path path) {
        return isSelected(path.getComparePath());
    }
    
    boolean isSelected(String comparePath) {
        synchronized (paths) {
            Os os = getOs();
            //handle special case of trying to check for selection against volume names
            if (FileUtility.isSafePathAVolume(comparePath, os) || (Os.Macintosh.equals(os) && "/Volumes/".equals(comparePath))) {
                final Path volumePath = new Path(comparePath, true);
                for (final Path path : paths) {
                    if (path.equals(volumePath)) {
                        return path.isSelected();
                    }
                }
            } else {
                // In descending order the first containing entry is the deepest, so an unselected
                // "/a/b/" overrides a selected "/a/" for "/a/b/c".
                for (final Path path : paths) {
                    if (path.contains(comparePath)) {
                        return path.isSelected();
                    }
                }
            }
            // A path that no entry contains is not selected.
            return false;
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PathSet) {
            return matches((PathSet) obj);
        }
        return super.equals(obj);
    }

    public String toString() {
        return "" + paths + (cleared ? "cleared" : "");
    }
    
    
    public boolean matches(final PathSet another) {
        return getChecksum().equals(another.getChecksum());
    }
    
    public MD5Value getChecksum() {
        MD5Value value;
        synchronized (paths) {
            StringBuffer buffer = new StringBuffer();
            // The cleared flag is appended only when it is set; each entry then adds its selection
            // sign, compare path and type in set order.
            if (cleared) {
                buffer.append(cleared);
            }
            for (Path path : paths) {
                buffer.append(path.getChecksumString());
            }
            value = new MD5Value(MD5.generateChecksum(buffer.toString()));
        }
        return value;
    }
    
    public Collection<Path> getAllPaths() {
        List<Path> copy;
        synchronized (paths) {
            // Copied under the lock and reversed to ascending order, so callers get their own list
            // to iterate or change.
            copy = new ArrayList<Path>(paths);
            Collections.reverse(copy);
        }
        return copy;
    }

    public Collection<Path> getAllSelectedPaths() {
        Collection<Path> copy;
        synchronized (paths) {
            copy = getAllPaths();
            Iterator<Path> iter = copy.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();
                if (!path.isSelected()) {
                    iter.remove();
                }
            }
        }
        return copy;
    }

    /**
     * Unlike addPath, this neither prunes nor touches the cleared flag.
     */
    void removeEntry(final Path path) {
        synchronized (paths) {
            paths.remove(path);
            topLevelPaths = null;
        }
    }

    public void merge(final List<Path> additions, final List<Path> removals) {
        // Removals go first, so an addition equal to a removal is not dropped again; additions
        // then prune through addPath.
        for (Path removal : removals) {
            removeEntry(removal);
        }
        for (Path addition : additions) {
            addPath(addition);
        }
    }

    public static class ReversePathComparator implements Comparator<Path>, Serializable {
        private static final long serialVersionUID = 710183028279463309L;

        /**
         * Reverses Path.compareTo: compare paths descend, and for equal paths the unselected entry
         * comes first.
         */
        public int compare(Path first, Path second) {
            return second.compareTo(first);
        }
    }

    public boolean isEmpty() {
        // Only selected top-level paths count, so a set that holds only unselected entries is
        // empty.
        return !LangUtils.hasElements(getTopLevelPaths());
    }
}
