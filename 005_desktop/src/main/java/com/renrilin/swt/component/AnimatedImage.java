/*
 * Image widget that turns each frame of an ImageLoader into an Image and cycles through them with
 * display timers. setRunning schedules the next frame from the current frame's delay, and the
 * runnable advances, redraws and schedules again until stopped or disposed; stopping cancels the
 * timer and rewinds to frame 0. The frame images belong to the widget and are disposed with it.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * Plays the frames of an animated GIF. It shows the first frame while stopped.
 */
public class AnimatedImage extends ImageWidget {

    /** Used for frames whose GIF delay is 0. */
    private static final int DEFAULT_DELAY_MS = 100;

    private final ImageLoader loader;
    private final Image[] frames;
    /**
     * Index into both frames and loader.data, which have the same length.
     */
    private int frame = 0;
    private boolean running = false;

    private final Runnable next = new Runnable() {
        public void run() {
            if (isDisposed() || !running) {
                return;
            }
            // Wraps to 0 after the last frame; e.g. with 4 frames, 3 goes to 0.
            frame = (frame + 1) % frames.length;
            redraw();
            schedule();
        }
    };

    public AnimatedImage(Composite parent, ImageLoader loader) {
        super(parent, null, SWT.DOUBLE_BUFFERED);
        this.loader = loader;
        // A null loader or null loader data gives no frames; paint draws nothing and getImageSize
        // gives 0 by 0.
        final ImageData[] data = loader != null && loader.data != null ? loader.data : new ImageData[0];
        frames = new Image[data.length];
        for (int i = 0; i < data.length; i++) {
            frames[i] = new Image(getDisplay(), data[i]);
        }
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (frames.length > 0) {
                    final ImageData d = AnimatedImage.this.loader.data[frame];
                    // Each frame is drawn at its own offset within the logical screen.
                    e.gc.drawImage(frames[frame], d.x, d.y);
                }
            }
        });
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                running = false;
                for (Image i : frames) {
                    i.dispose();
                }
            }
        });
    }

    @Override
    protected Point getImageSize() {
        if (loader == null || frames.length == 0) {
            return new Point(0, 0);
        }
        // The logical screen size is used when set, else the first frame's size.
        final int w = loader.logicalScreenWidth > 0 ? loader.logicalScreenWidth : loader.data[0].width;
        final int h = loader.logicalScreenHeight > 0 ? loader.logicalScreenHeight : loader.data[0].height;
        return new Point(w, h);
    }

    public void start() {
        setRunning(true);
    }

    public void stop() {
        setRunning(false);
    }

    public void setRunning(boolean running) {
        if (this.running == running || isDisposed()) {
            return;
        }
        this.running = running;
        // A single frame is never scheduled, so it just stays shown.
        if (running && frames.length > 1) {
            schedule();
        } else if (!running) {
            // A time of -1 cancels the pending timer for next.
            getDisplay().timerExec(-1, next);
            frame = 0;
            redraw();
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void schedule() {
        // GIF delay is in hundredths of a second; e.g. a delay of 5 gives 50 ms.
        final int delay = loader.data[frame].delayTime * 10;
        getDisplay().timerExec(delay > 0 ? delay : DEFAULT_DELAY_MS, next);
    }
}
