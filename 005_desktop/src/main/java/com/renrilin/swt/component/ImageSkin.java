package com.renrilin.swt.component;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A horizontally stretchable image in three pieces: fixed left and right caps and a middle that is
 * stretched across the rest. Left and right may be null for a one-piece image.
 */
public class ImageSkin {

    public Image left;
    public Image middle;
    public Image right;

    public ImageSkin() {
    }

    public ImageSkin(Image left, Image middle, Image right) {
        this.left = left;
        this.middle = middle;
        this.right = right;
    }

    public boolean hasImage() {
        return middle != null;
    }

    /**
     * @return the natural size: the caps plus the middle at its own width, as tall as the tallest
     */
    public Point getSize() {
        int w = 0;
        int h = 0;
        for (Image i : new Image[] { left, middle, right }) {
            if (i != null) {
                final Rectangle b = i.getBounds();
                w += b.width;
                h = Math.max(h, b.height);
            }
        }
        return new Point(w, h);
    }

    /**
     * Draws the skin into the given area, stretching the middle piece to fill it.
     */
    public void draw(GC gc, int x, int y, int width, int height) {
        int leftWidth = 0;
        int rightWidth = 0;
        if (left != null) {
            final Rectangle b = left.getBounds();
            leftWidth = Math.min(b.width, width);
            gc.drawImage(left, 0, 0, b.width, b.height, x, y, leftWidth, height);
        }
        if (right != null) {
            final Rectangle b = right.getBounds();
            rightWidth = Math.min(b.width, width - leftWidth);
            gc.drawImage(right, 0, 0, b.width, b.height, x + width - rightWidth, y, rightWidth, height);
        }
        final int middleWidth = width - leftWidth - rightWidth;
        if (middle != null && middleWidth > 0 && height > 0) {
            final Rectangle b = middle.getBounds();
            gc.drawImage(middle, 0, 0, b.width, b.height, x + leftWidth, y, middleWidth, height);
        }
    }

    /**
     * The looks of a button in each of its states.
     */
    public static class ButtonSkin {
        public final ImageSkin enabled = new ImageSkin();
        public final ImageSkin disabled = new ImageSkin();
        public final ImageSkin hover = new ImageSkin();
        public final ImageSkin down = new ImageSkin();

        /**
         * A state with no image of its own looks enabled.
         */
        public ImageSkin get(boolean isEnabled, boolean isHover, boolean isDown) {
            ImageSkin skin;
            if (!isEnabled) {
                skin = disabled;
            } else if (isDown) {
                skin = down;
            } else if (isHover) {
                skin = hover;
            } else {
                skin = enabled;
            }
            return skin.hasImage() ? skin : enabled;
        }
    }

    /**
     * The looks of a progress bar: the filled part, the track behind it and the moving image shown
     * while the amount of work is unknown. A tiled skin repeats its images instead of stretching
     * them.
     */
    public static class ProgressSkin {
        public final Image bar;
        public final Image background;
        public final Image indeterminate;
        public final boolean tiled;

        public ProgressSkin(Image bar, Image background, Image indeterminate, boolean tiled) {
            this.bar = bar;
            this.background = background;
            this.indeterminate = indeterminate;
            this.tiled = tiled;
        }

        /**
         * Fills the area with the image, stretched or tiled; the first tile starts at offset
         * (used to move the indeterminate image along).
         */
        public void fill(GC gc, Image image, int x, int y, int width, int height, int offset) {
            if (image == null || width <= 0 || height <= 0) {
                return;
            }
            final Rectangle b = image.getBounds();
            if (!tiled && offset == 0) {
                gc.drawImage(image, 0, 0, b.width, b.height, x, y, width, height);
                return;
            }
            final Rectangle clip = gc.getClipping();
            gc.setClipping(x, y, width, height);
            for (int tx = x - (b.width - offset % b.width) % b.width; tx < x + width; tx += b.width) {
                gc.drawImage(image, 0, 0, b.width, b.height, tx, y, b.width, height);
            }
            gc.setClipping(clip);
        }
    }
}
