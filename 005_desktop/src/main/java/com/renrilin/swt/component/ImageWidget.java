/*
 * Paints its image unscaled at the top-left corner and reports the image's pixel size as its
 * preferred size. A null or disposed image paints nothing and measures 0x0, so the widget takes no
 * room until a live image is set.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows one image at its own size (with alpha), drawn at the top left of the widget.
 */
public class ImageWidget extends Canvas {

    private Image image;

    public ImageWidget(Composite parent, Image image) {
        this(parent, image, SWT.NONE);
    }

    public ImageWidget(Composite parent, Image image, int style) {
        super(parent, style);
        this.image = image;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                final Image i = getImage();
                // Drawing a disposed image makes SWT throw, so it is skipped.
                if (i != null && !i.isDisposed()) {
                    e.gc.drawImage(i, 0, 0);
                }
            }
        });
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        // The same reference causes no repaint. setImage only redraws and does not lay out again,
        // so a new image size takes effect only when the parent is next laid out.
        if (this.image == image) {
            return;
        }
        this.image = image;
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        final Point size = getImageSize();
        return new Point(wHint != SWT.DEFAULT ? wHint : size.x, hHint != SWT.DEFAULT ? hHint : size.y);
    }

    protected Point getImageSize() {
        if (image == null || image.isDisposed()) {
            return new Point(0, 0);
        }
        final Rectangle b = image.getBounds();
        return new Point(b.width, b.height);
    }
}
