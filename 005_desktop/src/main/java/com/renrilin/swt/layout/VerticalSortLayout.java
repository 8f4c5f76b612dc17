package com.renrilin.swt.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Stacks the visible children top to bottom in the order of their VerticalSortData keys, whatever
 * order they were created in. Children without sort data go below the sorted ones; equal keys keep
 * their creation order.
 */
public class VerticalSortLayout extends Layout {

    private final int spacing;
    private final boolean fillWidth;
    private final int margin;

    /**
     * @param spacing between two children
     * @param fillWidth whether children are stretched to the full width
     * @param margin around all children
     */
    public VerticalSortLayout(int spacing, boolean fillWidth, int margin) {
        this.spacing = spacing;
        this.fillWidth = fillWidth;
        this.margin = margin;
    }

    /**
     * @return the visible children in display order
     */
    public List<Control> getSortedChildren(Composite composite) {
        final List<Control> children = new ArrayList<Control>();
        for (Control c : composite.getChildren()) {
            if (c.getVisible()) {
                children.add(c);
            }
        }
        Collections.sort(children, new Comparator<Control>() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            public int compare(Control a, Control b) {
                final Comparable ka = key(a);
                final Comparable kb = key(b);
                if (ka == null || kb == null) {
                    return ka == kb ? 0 : (ka == null ? 1 : -1);
                }
                return ka.compareTo(kb);
            }
        });
        return children;
    }

    private static Comparable<?> key(Control c) {
        final Object data = c.getLayoutData();
        final Comparable<?> k = data instanceof VerticalSortData ? ((VerticalSortData) data).getSortKey() : null;
        // an enum key ranks by its ordinal, as the int priorities of the alerts beside it do
        return k instanceof Enum ? Integer.valueOf(((Enum<?>) k).ordinal()) : k;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        final int childWidth = wHint != SWT.DEFAULT ? Math.max(0, wHint - 2 * margin) : SWT.DEFAULT;
        int width = 0;
        int height = 0;
        final List<Control> children = getSortedChildren(composite);
        for (Control c : children) {
            final Point size = c.computeSize(fillWidth ? childWidth : SWT.DEFAULT, SWT.DEFAULT, flushCache);
            width = Math.max(width, size.x);
            height += size.y;
        }
        height += Math.max(0, children.size() - 1) * spacing;
        return new Point(wHint != SWT.DEFAULT ? wHint : width + 2 * margin,
                         hHint != SWT.DEFAULT ? hHint : height + 2 * margin);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        final Rectangle area = composite.getClientArea();
        final int width = Math.max(0, area.width - 2 * margin);
        int y = area.y + margin;
        for (Control c : getSortedChildren(composite)) {
            final Point size = c.computeSize(fillWidth ? width : SWT.DEFAULT, SWT.DEFAULT, flushCache);
            c.setBounds(area.x + margin, y, fillWidth ? width : Math.min(size.x, width), size.y);
            y += size.y + spacing;
        }
    }
}
