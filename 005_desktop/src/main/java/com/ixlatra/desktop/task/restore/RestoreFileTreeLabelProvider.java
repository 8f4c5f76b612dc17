/*
 * Turns restore tree nodes into icons, text and custom painting for a three-column tree of name,
 * size and backup date. Each method checks what the node holds (a version, a file version, a
 * search, or a loading, empty or unavailable marker) and picks the matching image or formatted
 * string. Marker rows and deleted versions go through isCustomCell and paintCustomCell, which draw
 * faded text. Text is looked up with a class-prefixed key first and the bare key as fallback.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.interfaces.ICustomCellPainter;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Version;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class RestoreFileTreeLabelProvider implements ITableLabelProvider, ICustomCellPainter {

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        if (columnIndex != 0) {
            return null;
        }

        final RestoreFileTreeNode node = (RestoreFileTreeNode) element;
        final Version version = node.getVersion();
        final FileVersion file = node.getFileVersion();

        // Order matters: a version is tested before search and file state, so a node holding a
        // version always shows a version or deleted icon.
        if (version != null) {
            if (version.isDeleted()) {
                return CPImage.getImage("icon_deleted_file");
            } else {
                return CPImage.getImage("icon_version");
            }
        } else if (node.isSearchNode()) {
            return CPImage.getImage("icon_search_small");
        } else if (file != null) {
            // A file's deleted state comes from its own version; live files get an icon for their
            // source path, a folder icon only when isDirectoryAndNotBundle holds.
            if (file.getVersion().isDeleted()) {
                return CPImage.getImage("icon_deleted_file");
            } else if (file.isDirectoryAndNotBundle()) {
                return (FileUtils.getFolderIcon(file.getBackupFile().getSourcePath(), file.isSymlink()));
            } else {
                return (FileUtils.getFileIcon(file.getBackupFile().getSourcePath(), file.isSymlink()));
            }
        }

        return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        final RestoreFileTreeNode node = (RestoreFileTreeNode) element;

        switch (columnIndex) {
            case 0:
                return getNameLabel(node);
            case 1:
                return getSizeLabel(node);
            case 2:
                return getBackupDateLabel(node);
            default:
                return "";
        }
    }

    private String getNameLabel(RestoreFileTreeNode node) {
        final Version version = node.getVersion();
        final FileVersion fileVersion = node.getFileVersion();

        if (fileVersion != null) {
            // Files under an ordinary parent show only their file name; with no parent or under a
            // search node they show the abbreviated full source path.
            if (node.getParent() != null && !((RestoreFileTreeNode) node.getParent()).isSearchNode()) {
                return FileUtils.getFileName(fileVersion.getBackupFile().getSourcePath());
            }
            return FileUtils.getAbbreviatedPath(fileVersion.getBackupFile().getSourcePath());
        } else if (version != null) {
            // Version rows are named by the source's last-modified time, while column 2 shows the
            // version's backup timestamp.
            return CPFormatter.getLongDateString(version.getSourceLastModified());
        } else if (node.isSearchNode()) {
            // While a search runs the row reads 'searching'; afterwards it shows the child count,
            // so 7 children give getString("searchResults", 7).
            if (node.isSearching())
                return getString("searching");

            final int searchResults = node.getChildren().size();
            return getString("searchResults", searchResults);
        }
        return "";
    }

    private String getSizeLabel(RestoreFileTreeNode node) {
        final Version version = node.getVersion();
        final FileVersion fileVersion = node.getFileVersion();

        if (version != null) {
            return CPFormatter.getFileSizeString(node.getSize());
        } else if (fileVersion != null && !fileVersion.getBackupFile().isDirectory()) {
            return CPFormatter.getFileSizeString(node.getSize());
        } else {
            return "";
        }
    }

    private String getBackupDateLabel(RestoreFileTreeNode node) {
        final Version version = node.getVersion();
        final FileVersion fileVersion = node.getFileVersion();

        if (version != null) {
            return CPFormatter.getLongDateString(version.getTimestamp());
        } else if (fileVersion != null) {
            return CPFormatter.getLongDateString(fileVersion.getTimestamp());
        } else {
            return "";
        }
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        // implementation not needed
    }

    @Override
    public void dispose() {
        // implementation not needed
    }

    /**
     * Returning false means no property change forces a label update; labels change only when the
     * viewer refreshes the element.
     */
    @Override
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        // implementation not needed
    }

    @Override
    public boolean isCustomCell(TreeItem treeItem) {
        // Deleted versions and the search, empty, loading and unavailable rows are drawn by
        // paintCustomCell; deleted files are not, as they differ only by icon.
        final RestoreFileTreeNode node = (RestoreFileTreeNode) treeItem.getData();
        return ((node.getVersion() != null && node.getVersion().isDeleted()) || node.isEmptyNode()
                || node.isLoadingNode() || node.isSearchNode() || node.isUnavailableNode());
    }

    @Override
    public void paintCustomCell(TreeItem treeItem, GC gc, int columnIndex, Rectangle bounds) {
        final RestoreFileTreeNode node = (RestoreFileTreeNode) treeItem.getData();
        final int x = bounds.x;
        if (node.getVersion() != null && node.getVersion().isDeleted()) {
            // Gray out deleted versions
            final Color c = CPColor.FADED_TEXT;
            // The color is set only when it differs, so each repaint doesn't assign the same
            // foreground again.
            if (!c.equals(treeItem.getForeground())) {
                treeItem.setForeground(c);
            }
        } else if (node.isLoadingNode() || node.isEmptyNode() || node.isUnavailableNode()) {
            if (columnIndex == 0) {
                // Marker rows fill at least 15 pixels, so a 10-pixel cell is filled 15 wide.
                gc.fillRectangle(x, bounds.y, Math.max(bounds.width, 15), bounds.height);
                gc.setForeground(CPColor.FADED_TEXT);
                // Text defaults to 'empty'; an unavailable node shows its reason's name and a
                // loading node shows 'loading', with unavailable tested first.
                String text = getString("empty");
                if (node.isUnavailableNode()) {
                    final RestorePanel.UnavailableReason reason = node.getUnavailableReason();
                    text = RestorePanel.getUnavailableReasonName(reason);
                } else if (node.isLoadingNode()) {
                    text = getString("loading");
                }

                gc.drawText(text, x + 4, bounds.y + 2, true);
            }
        } else if (node.isSearchNode()) {
            if (columnIndex == 0) {
                // The fill runs 15 pixels past the cell, and the text starts 4 pixels after the
                // icon: a 16-pixel icon at x = 20 puts the text at x = 40.
                gc.fillRectangle(x, bounds.y, bounds.width + 15, bounds.height);
                Image image = treeItem.getImage();
                final int textX = x + image.getBounds().width + 4;
                final int y = bounds.y + 2;

                gc.drawImage(image, x, bounds.y);
                gc.setForeground(CPColor.FADED_TEXT);
                gc.drawText(treeItem.getText(), textX, y, true);
            }
        }
    }

    /**
     * Gets the localized string by key, with optional variable substitution.
     *
     * @see CPText#getString(String, Object[])
     */
    public String getString(String key, Object... args) {
        // The key is first prefixed with the class name, so 'loading' becomes
        // 'RestoreFileTreeLabelProvider.loading'; a result that both starts and ends with '!'
        // counts as missing, and the bare key is tried.
        String value = CPText.getString(RestoreFileTreeLabelProvider.class.getSimpleName() + "." + key, args);
        // If the key is not found, try to look up without this class as a prefix
        if (value.startsWith("!") && value.endsWith("!")) {
            value = CPText.getString(key, args);
        }
        return value;
    }

}
