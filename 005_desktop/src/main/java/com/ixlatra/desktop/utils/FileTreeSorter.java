package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.RestoreFileTreeNode;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorter for both Backup and Restore trees. Allows sorting based on (1 column
 * click) and sort direction (clicking the same column twice reverses get sort
 * direction).
 *
 */
public class FileTreeSorter extends ViewerSorter {

    public static int COLUMN_FILE_NAME = 0;
    public static int COLUMN_SIZE = 1;
    public static int COLUMN_BACKUP_TIME = 2;

    public static int DIRECTION_ASCEND = 1;
    public static int DIRECTION_DESCEND = -1;

    private int sortField = 0;
    private int direction = 1;

    public FileTreeSorter(int criteria, int direction) {
        super();
        this.sortField = criteria;
        this.direction = direction;
    }

    public void setColumnDirection(int criteria, int direction) {
        this.sortField = criteria;
        this.direction = direction;
    }

    public int getSortField() {
        return sortField;
    }

    public int getDirection() {
        return direction;
    }

    @Override
    public int compare(Viewer viewer, Object item1, Object item2) {
        FileTreeNode sortItem1 = (FileTreeNode) item1;
        FileTreeNode sortItem2 = (FileTreeNode) item2;

        long result = 0;
        if (sortItem1.isSearchNode()) {
            result = -1;
        } else if (sortItem2.isSearchNode()) {
            result = 1;
        } else if (sortItem1.isDirectory() && !sortItem2.isDirectory()) {
            result = -1;
        } else if (!sortItem1.isDirectory() && sortItem2.isDirectory()) {
            result = 1;
        } else {
            switch (sortField) {
            case 0:
                // file name
                boolean version = false;
                // Only the first node is checked for a version. When it has one, versions are
                // ordered newest first by timestamp instead of by name.
                if (sortItem1 instanceof RestoreFileTreeNode) {
                    RestoreFileTreeNode restoreNode = (RestoreFileTreeNode) sortItem1;
                    version = (restoreNode.getVersion() != null);
                }

                if (version) { // sort by
                    // timestamp
                    result = sortItem2.getSortTimestamp() - sortItem1.getSortTimestamp();
                } else {
                    // sort by file name case-insensitive
                    result =
                        sortItem1.getSortName().toLowerCase().compareTo(sortItem2.getSortName().toLowerCase());
                }
                break;
            case 1:
                // size
                result = sortItem1.getSortSize() - sortItem2.getSortSize();
                break;
            case 2:
                // timestamp
                result = sortItem1.getSortTimestamp() - sortItem2.getSortTimestamp();
                break;
            }
        }

        // Reduces the long result to -1, 0 or 1 and flips it for DIRECTION_DESCEND (-1), which also
        // avoids narrowing a long difference to int.
        return result == 0 ? 0 : (result < 0 ? -1 * direction : 1 * direction);
    }
}
