/*
 * Declares a painter that tree-drawing code can ask whether an item needs custom drawing, then
 * have draw one column's cell.
 */
package com.ixlatra.desktop.interfaces;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Provides custom cell painting for tree items.
 */
public interface ICustomCellPainter {

    boolean isCustomCell(TreeItem jitem);

    void paintCustomCell(TreeItem jitem, GC gc, int columnIndex, Rectangle cellRect);

}
