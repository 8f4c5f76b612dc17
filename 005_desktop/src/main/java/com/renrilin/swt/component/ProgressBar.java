/*
 * A Canvas that repaints from its fields completeRatio, indeterminate, offset, text and skin each
 * time it gets a paint event; each setter changes a field and calls redraw. In indeterminate mode
 * a self-rescheduling timer Runnable moves offset on by 2 pixels every 50 ms while running is
 * true. stop and disposal clear running, so the next tick ends the chain. With a skin, images are
 * drawn through skin.fill; without one, system colours are used.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A skinned progress bar. It shows the completed ratio (0 to 1) over its track, or, while
 * indeterminate, an image moving along the track. An optional text is drawn centred on it. Without
 * a skin it paints in the system selection colour.
 */
public class ProgressBar extends Canvas {

    /**
     * The height computeSize reports when the skin has neither a background nor a bar image.
     */
    private static final int DEFAULT_HEIGHT = 10;
    private static final int FRAME_MS = 50;
    private static final int STEP = 2;

    private ImageSkin.ProgressSkin skin;
    private double completeRatio = 0;
    private boolean indeterminate = false;
    private boolean running = false;
    private int offset = 0;
    private String text;

    /**
     * Each tick queues itself again through timerExec, and returning without doing so ends the
     * chain. Because start checks running first, only one chain runs at a time.
     */
    private final Runnable animate = new Runnable() {
        public void run() {
            if (isDisposed() || !running) {
                return;
            }
            offset += STEP;
            redraw();
            getDisplay().timerExec(FRAME_MS, this);
        }
    };

    public ProgressBar(Composite parent) {
        this(parent, null, SWT.NONE);
    }

    public ProgressBar(Composite parent, ImageSkin.ProgressSkin skin) {
        this(parent, skin, SWT.NONE);
    }

    public ProgressBar(Composite parent, ImageSkin.ProgressSkin skin, int style) {
        // Double buffering avoids flicker from the redraws every 50 ms.
        super(parent, style | SWT.DOUBLE_BUFFERED);
        this.skin = skin;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                paint(e.gc);
            }
        });
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // Clearing running makes a tick that is still queued return at its check instead
                // of scheduling itself again.
                running = false;
            }
        });
    }

    private void paint(GC gc) {
        final Rectangle area = getClientArea();
        // A zero-size client area, as before the first layout, has nothing to paint.
        if (area.width <= 0 || area.height <= 0) {
            return;
        }
        // Example: a width of 200 and a ratio of 0.375 give round(75.0) = 75 filled pixels.
        final int barWidth = (int) Math.round(area.width * completeRatio);
        if (skin != null) {
            skin.fill(gc, skin.background, 0, 0, area.width, area.height, 0);
            if (indeterminate) {
                // Without an indeterminate image the bar image is used, shifted by offset.
                skin.fill(gc, skin.indeterminate != null ? skin.indeterminate : skin.bar, 0, 0, area.width, area.height,
                          offset);
            } else {
                skin.fill(gc, skin.bar, 0, 0, barWidth, area.height, 0);
            }
        } else {
            gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
            gc.fillRectangle(area);
            gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
            if (indeterminate) {
                // The fallback moving block is a quarter of the width, and at least 1 pixel wide.
                final int w = Math.max(area.width / 4, 1);
                // Example: width 100 gives w 25 and x = offset % 125 - 25. At offset 0 the block
                // starts at -25, off the left edge; at offset 124 it is at 99, after which it
                // wraps.
                gc.fillRectangle(offset % (area.width + w) - w, 0, w, area.height);
            } else {
                gc.fillRectangle(0, 0, barWidth, area.height);
            }
        }
        if (text != null && text.length() > 0) {
            final Point extent = gc.textExtent(text);
            gc.setForeground(getForeground());
            // The text is centred and drawn transparent, so the bar shows through behind it.
            gc.drawText(text, (area.width - extent.x) / 2, (area.height - extent.y) / 2, true);
        }
    }

    public ImageSkin.ProgressSkin getSkin() {
        return skin;
    }

    public void setSkin(ImageSkin.ProgressSkin skin) {
        this.skin = skin;
        redraw();
    }

    public double getCompleteRatio() {
        return completeRatio;
    }

    /**
     * The ratio is held between 0 and 1.
     *
     * @return whether the bar changed
     */
    public boolean setCompleteRatio(double ratio) {
        // NaN becomes 0, and other values are clamped to 0..1: 1.4 becomes 1 and -0.2 becomes 0. A
        // value equal to the current one returns false without redrawing.
        final double r = Double.isNaN(ratio) ? 0 : Math.max(0, Math.min(1, ratio));
        if (r == completeRatio) {
            return false;
        }
        completeRatio = r;
        redraw();
        return true;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * An indeterminate bar animates while it is shown.
     *
     * @return whether the bar changed
     */
    public boolean setIndeterminate(boolean indeterminate) {
        // Setting the same mode again neither restarts nor stops the timer.
        if (this.indeterminate == indeterminate) {
            return false;
        }
        this.indeterminate = indeterminate;
        if (indeterminate) {
            start();
        } else {
            stop();
        }
        redraw();
        return true;
    }

    /**
     * Starts moving the indeterminate image.
     */
    public void start() {
        // The guard prevents a second timer chain, which would double the animation speed.
        if (running || isDisposed()) {
            return;
        }
        running = true;
        getDisplay().timerExec(FRAME_MS, animate);
    }

    public void stop() {
        running = false;
        // Resetting offset makes the next start begin from the left again.
        offset = 0;
        redraw();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // The height comes from the background image, else from the bar image, else it is 10.
        // Without a hint the width is 100.
        int h = DEFAULT_HEIGHT;
        if (skin != null && skin.background != null) {
            h = skin.background.getBounds().height;
        } else if (skin != null && skin.bar != null) {
            h = skin.bar.getBounds().height;
        }
        return new Point(wHint != SWT.DEFAULT ? wHint : 100, hHint != SWT.DEFAULT ? hHint : h);
    }
}
