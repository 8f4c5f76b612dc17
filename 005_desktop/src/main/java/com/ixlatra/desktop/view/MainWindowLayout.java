/*
 * Places the main window's five shell children by their position in the child array: the logo at
 * top right, the command line along the bottom while visible, and the left column below the logo
 * at the width given by its Integer layout data. The detail panel fills the remaining space and
 * the detail area sits inset inside it. computeSize always reports 100 by 100 whatever the hints,
 * so the preferred size never depends on the children.
 */
package com.ixlatra.desktop.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class MainWindowLayout extends Layout {

    @Override
    protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flushCache) {
        return new Point(100, 100);
    }

    @Override
    protected void layout(final Composite composite, final boolean flushCache) {
        Rectangle rect = composite.getClientArea();
        Control children[] = composite.getChildren();

        // Layout Logo
        int width = rect.width - Margin.LEFT - Margin.RIGHT;
        Control top = children[0];
        Point size = top.computeSize(width, SWT.DEFAULT);
        // The logo sits flush with the right edge; the side margins only narrow its width hint.
        int x = rect.width - size.x;
        top.setBounds(new Rectangle(x, Margin.TOP, size.x, size.y));

        int logoBottom = Margin.TOP + top.getBounds().height;

        // Layout bottom label
        Control bottom = children[4];
        if (bottom.isVisible()) {
            Point bottomSize = bottom.computeSize(rect.width, SWT.DEFAULT);
            int bottomY = rect.height - bottomSize.y;
            bottom.setBounds(new Rectangle(0, bottomY, rect.width, bottomSize.y));
        }

        // An invisible command line takes no height, so the columns then reach the bottom.
        int bottomHeight = bottom.isVisible() ? bottom.getBounds().height : 0;

        //--------------------------------------------------------------------------
        // Layout the Detail Area
        //--------------------------------------------------------------------------

        // Set left column bounds
        Control left = children[1];
        // The left column must carry Integer layout data; anything else throws a
        // ClassCastException here.
        int leftWidth = ((Integer)left.getLayoutData()).intValue();
        int leftHeight = rect.height - logoBottom - bottomHeight;
        left.setBounds(new Rectangle(Margin.LEFT, logoBottom, leftWidth, leftHeight));

        // Set detail bounds
        int leftRight = Margin.LEFT + left.getBounds().width;
        Control right = children[3];

        int rightWidth = rect.width - leftRight - Margin.RIGHT;
        // Example: client 800x600, logo 60 high, command line hidden, left width 200: left is
        // (8,60,200,540) and the detail panel (208,60,584,533).
        int rightHeight = rect.height - logoBottom - Margin.BOTTOM - bottomHeight;

        right.setBounds(leftRight, logoBottom, rightWidth, rightHeight);

        //--------------------------------------------------------------------------
        // Layout the Detail Panel area
        //--------------------------------------------------------------------------

        Control viewPort = children[2];
        // Insets of 20 left and 10 on the other sides; continuing the example, the detail area
        // gets (228,70,554,513).
        int viewPortX = right.getBounds().x + 20;
        int viewPortY = right.getBounds().y + 10;
        int viewPortWidth = right.getBounds().width - 30;
        int viewPortHeight = right.getBounds().height - 20;
        viewPort.setBounds(viewPortX, viewPortY, viewPortWidth, viewPortHeight);

    }

    private interface Margin {

        public static final int TOP = 0;
        public static final int BOTTOM = 7;
        public static final int LEFT = 8;
        public static final int RIGHT = 8;
    }
}
