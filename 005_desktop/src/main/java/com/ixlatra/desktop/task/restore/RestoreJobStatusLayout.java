/*
 * Arranges exactly two children of a composite: the first, the status text, at the left, and the
 * second, the expand button, right after it. When the area is narrower than both preferred widths
 * together, the text gets the shortfall taken from its width and its height is measured again at
 * that width, so it can wrap. The size reported is the text width plus the button width, with the
 * text's height. Because alwaysFlushCache is true, every call measures the preferred sizes again.
 */
package com.ixlatra.desktop.task.restore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

// Used in RestoreJobComponent
public class RestoreJobStatusLayout extends Layout {
    private final boolean alwaysFlushCache = true;

    private Point prefLabelSize;
    private Point prefButtonSize;
    private Rectangle cacheLabelSize;

    public RestoreJobStatusLayout() {
        super();
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        // An unset width hint is treated as unlimited width, and any given hint replaces the
        // computed size on that axis.
        Point size = layout(composite, false, 0, 0, wHint == SWT.DEFAULT ? Integer.MAX_VALUE : wHint, hHint, flushCache);
        if (wHint != SWT.DEFAULT) {
            size.x = wHint;
        }
        if (hHint != SWT.DEFAULT) {
            size.y = hHint;
        }
        return size;
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        Rectangle clientRect = composite.getClientArea();
        layout(composite, true, clientRect.x, clientRect.y, clientRect.width, clientRect.height, flushCache);
    }

    private Point layout(Composite composite, boolean move, int x, int y, int width, int height, boolean flushCache) {
        final Rectangle clientRect = new Rectangle(x, y, width, height);
        final Control[] children = composite.getChildren();
        final Control label = children[0];
        final Control button = children[1];

        flushCache = flushCache || this.alwaysFlushCache;
        if (flushCache) {
            this.prefLabelSize = null;
            this.prefButtonSize = null;
            this.cacheLabelSize = null;
        }
        if (this.prefLabelSize == null) {
            this.prefLabelSize = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        }
        if (this.prefButtonSize == null) {
            this.prefButtonSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        }
        int firstWidth = this.prefLabelSize.x;
        final int prefWidth = this.prefLabelSize.x + this.prefButtonSize.x;
        // Example: a label preferring 300 px and a button preferring 20 px in 250 px leave a
        // shortfall of 70, so the label gets 230 px and the button starts at x = 230.
        if (clientRect.width < prefWidth) {
            final int delta = prefWidth - clientRect.width;
            firstWidth -= delta;
        }
        // The label height is measured again only when the label width it was last measured at
        // changes.
        if (this.cacheLabelSize == null || this.cacheLabelSize.width != firstWidth) {
            final Point size = label.computeSize(firstWidth, SWT.DEFAULT);
            this.cacheLabelSize = new Rectangle(0, 0, firstWidth, size.y);
        }
        Rectangle buttonRect = new Rectangle(firstWidth, 0, this.prefButtonSize.x, this.prefButtonSize.y);

        if (move) {
            label.setBounds(this.cacheLabelSize);
            button.setBounds(buttonRect);
        }

        // The height follows the label only, so a button taller than the label is not counted.
        return new Point(this.cacheLabelSize.width + buttonRect.width, this.cacheLabelSize.height);
    }

}
