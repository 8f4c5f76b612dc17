/*
 * Paints a filled bar of the set height, centred vertically in the client area and as wide as it.
 * It uses the set colour, or the system widget shadow colour while none is set. The preferred size
 * is one pixel wide and the bar's height tall, so a layout has to stretch it across.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A horizontal line across the width it is given, of a set height and colour.
 */
public class HorizontalRule extends Canvas {

    private Color color;
    private int height = 1;

    public HorizontalRule(Composite parent) {
        super(parent, SWT.NONE);
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                final Rectangle area = getClientArea();
                e.gc.setBackground(color != null ? color : getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
                // With a 9-pixel-high area and a height of 1, the bar is drawn at row (9-1)/2 = 4.
                e.gc.fillRectangle(0, (area.height - HorizontalRule.this.height) / 2, area.width, HorizontalRule.this.height);
            }
        });
    }

    public void setColor(Color color) {
        this.color = color;
        redraw();
    }

    public void setHeight(int height) {
        this.height = height;
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(wHint != SWT.DEFAULT ? wHint : 1, hHint != SWT.DEFAULT ? hHint : height);
    }
}
