package com.ixlatra.desktop.components.tree;

import com.ixlatra.desktop.interfaces.ICustomCellPainter;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.os.file.RemotePath;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Label provider for remote directory trees. LoadingNode rows get no icon and a blank label, and
 * their text is painted separately through ICustomCellPainter.
 */
public class RemoteDirectoryLabelProvider implements ILabelProvider, ICustomCellPainter {

    public void addListener(ILabelProviderListener listener) {
        // Do nothing
    }

    public void dispose() {
        // Do nothing
    }

    public Image getImage(Object item) {
        // LoadingNode is not a RemotePath, so it has to be handled before the cast below.
        if (item instanceof LoadingNode) {
            return null;
        }

        // Get the entry for the current row
        final RemotePath pathNode = (RemotePath) item;

        return FileUtils.getIcon(pathNode);
    }

    public String getText(Object item) {
        if (item instanceof LoadingNode) {
            // Blank placeholder; the loading text is drawn by paintCustomCell
            return "                   ";
        }

        // Get the entry for the current row
        final RemotePath pathNode = (RemotePath) item;

        // The Unix root "/" has an empty name: it shows its path instead
        return pathNode.getName().length() > 0 ? pathNode.getName() : pathNode.getSafePath();
    }

    public boolean isCustomCell(TreeItem treeItem) {
        if (treeItem == null) {
            return false;
        }

        // Only LoadingNode rows are custom painted. A null item is never custom painted.
        final boolean paint = treeItem.getData() instanceof LoadingNode;

        return paint;
    }

    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void paintCustomCell(TreeItem treeItem, GC gc, int mask, Rectangle area) {
        // Guard so that a call for an ordinary row draws nothing over its normal label.
        if (!isCustomCell(treeItem)) {
            return;
        }

        gc.setForeground(CPColor.FADED_TEXT);
        // Drawn 2 pixels below the cell top with a transparent background, so the row's own
        // background shows through.
        gc.drawText(CPText.getString("loading"), area.x, area.y + 2, true);
    }

    public void removeListener(ILabelProviderListener listener) {
        // Do nothing
    }
}
