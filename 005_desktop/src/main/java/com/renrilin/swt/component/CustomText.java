/*
 * Paints one line of text at its top left and fits it to the client width with SWTUtil.trim on
 * every paint. setText and setTrim only store state and request a redraw; the paint listener reads
 * that state, so the tooltip is worked out again on each paint, for example after a resize. The
 * preferred size is the extent of the untrimmed text.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.SWTUtil.TextTrim;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A one-line label that shortens its text with "..." to the width it is given, at the end chosen
 * by its trim. The full text shows as the tooltip while it is shortened.
 */
public class CustomText extends Canvas {

    /**
     * Never null, because setText turns null into the empty string, so paint and computeSize can
     * use it directly.
     */
    private String text = "";
    private TextTrim trim = TextTrim.RIGHT;

    public CustomText(Composite parent) {
        this(parent, SWT.NONE);
    }

    public CustomText(Composite parent, int style) {
        super(parent, style);
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                final int width = getClientArea().width;
                final String shown = SWTUtil.trim(CustomText.this, text, width, trim);
                // The tooltip shows only while the text is shortened; null removes it again once
                // the full text fits.
                setToolTipText(shown.equals(text) ? null : text);
                e.gc.setFont(getFont());
                e.gc.setForeground(getForeground());
                // The true argument draws transparently, so the canvas background shows behind the
                // glyphs.
                e.gc.drawText(shown, 0, 0, true);
            }
        });
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        final String t = text != null ? text : "";
        // An unchanged text skips the repaint.
        if (t.equals(this.text)) {
            return;
        }
        this.text = t;
        redraw();
    }

    public void setTrim(TextTrim trim) {
        this.trim = trim;
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        final GC gc = new GC(this);
        try {
            gc.setFont(getFont());
            // An empty text is measured as one space, so the preferred size is that of a space
            // rather than of nothing.
            final Point extent = gc.textExtent(text.length() > 0 ? text : " ");
            // A hint wins over the measured extent in each dimension separately: with wHint 120
            // and hHint DEFAULT the result is 120 wide and as tall as the text.
            return new Point(wHint != SWT.DEFAULT ? wHint : extent.x, hHint != SWT.DEFAULT ? hHint : extent.y);
        } finally {
            // The GC holds a system resource and is disposed even if measuring throws.
            gc.dispose();
        }
    }
}
