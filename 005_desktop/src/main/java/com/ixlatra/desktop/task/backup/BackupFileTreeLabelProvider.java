/*
 * Gives each backup tree node its name and file icon. It also takes over painting for three kinds
 * of rows that are drawn with faded text: loading placeholders, ignored nodes and nodes whose file
 * does not exist. isCustomCell picks these rows and paintCustomCell draws them, so the conditions
 * in the two methods must stay in step. The listener methods are empty, so label changes are never
 * announced through label-provider events.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.interfaces.ICustomCellPainter;
import com.ixlatra.desktop.model.BackupFileTreeNode;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.os.file.RemotePath;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class BackupFileTreeLabelProvider implements ILabelProvider, ICustomCellPainter {
    private static final Logger log = Logger.getLogger(BackupFileTreeLabelProvider.class.getName());

    @Override
    public void dispose() {}

    @Override
    public void addListener(ILabelProviderListener listener) {}

    @Override
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {}

    @Override
    public Image getImage(Object element) {
        BackupFileTreeNode node = (BackupFileTreeNode) element;
        if (node.isLoadingNode()) {
            // Placeholder rows get no icon; their text is drawn in paintCustomCell instead.
            return null;
        } else {
            RemotePath path = node.getRemotePath();
            return FileUtils.getIcon(path);
        }
    }

    @Override
    public String getText(Object element) {
        BackupFileTreeNode node = (BackupFileTreeNode) element;
        String text = node.getName();
        return text;
    }

    @Override
    public boolean isCustomCell(TreeItem treeItem) {
        // A missing item, or an item without a node attached, is painted normally.
        if (treeItem == null) {
            return false;
        }
        BackupFileTreeNode node = (BackupFileTreeNode) treeItem.getData();
        if (node == null) {
            return false;
        }
        return (node.isLoadingNode()
                || node.isIgnore()
                || !node.exists());
    }

    @Override
    public void paintCustomCell(TreeItem treeItem, GC gc, int columnIndex, Rectangle drawArea) {
        BackupFileTreeNode node = (BackupFileTreeNode) treeItem.getData();
        // Loading and ignored rows fill a band that starts 15 pixels left of the given area and is
        // 15 pixels wider, so that strip is cleared too; the missing-file branch fills only the
        // given area.
        int cellX = drawArea.x - 15;
        if (node.isLoadingNode()) {
            gc.fillRectangle(cellX, drawArea.y, drawArea.width + 15, drawArea.height);
            gc.setForeground(CPColor.FADED_TEXT);
            // The text key is built from the class name, giving
            // "BackupFileTreeLabelProvider.loading", so renaming the class changes the key that is
            // looked up.
            gc.drawText(CPText.getString(BackupFileTreeLabelProvider.class.getSimpleName() + ".loading", new Object[0]), cellX + 4, drawArea.y + 2, true);
        } else if (node.isIgnore()) {
            gc.fillRectangle(cellX, drawArea.y, drawArea.width + 15, drawArea.height);
            Image icon = getIgnoreIcon(node);
            // An ignored node shows a non-selectable icon instead of its file icon, and the text
            // starts 4 pixels after the icon's width.
            gc.drawImage(icon, drawArea.x, drawArea.y);
            gc.setForeground(CPColor.FADED_TEXT);
            gc.drawText(treeItem.getText(), drawArea.x + icon.getBounds().width + 4, drawArea.y + 2, true);
        } else if (!node.exists()) {
            gc.fillRectangle(drawArea.x, drawArea.y, drawArea.width, drawArea.height);
            // A missing node keeps its normal file icon; only its text is faded.
            Image icon = getImage(node);
            gc.drawImage(icon, drawArea.x, drawArea.y);
            gc.setForeground(CPColor.FADED_TEXT);
            gc.drawText(treeItem.getText(), drawArea.x + icon.getBounds().width + 4, drawArea.y + 2, true);
        }
    }

    private Image getIgnoreIcon(final BackupFileTreeNode node) {
        // The assertions run only when assertions are enabled; without them, a node that is not
        // ignored falls through to the warning branch.
        assert node != null;
        assert node.isIgnore();
        // System ignore is tested first, so a node flagged both ways gets the system icon; a node
        // with neither flag logs a warning and also gets the system icon.
        if (node.isSystemIgnore()) {
            return CPImage.getImage("icon_non_selectable_system_file");
        } else if (node.isUserIgnore()) {
            return CPImage.getImage("icon_non_selectable_user_file");
        } else {
            log.log(Level.WARNING, "Unable to determine ignore type.");
            return CPImage.getImage("icon_non_selectable_system_file");
        }
    }

}
