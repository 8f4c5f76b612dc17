/*
 * A canvas that keeps two flags, hover and down, from mouse events and repaints with the image its
 * ButtonSkin picks for the enabled, hover and pressed state. A left-button press arms the button,
 * and the release reports SWT.Selection only if it lands inside the control; leaving the control
 * disarms it. Selection listeners are wrapped in TypedListener, the way SWT's own buttons register
 * them.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A push button drawn from a skin, with its own images for disabled, hover and pressed. A click
 * (press and release over the button) reports a selection.
 */
public class ImageButton extends Canvas {

    private ImageSkin.ButtonSkin skin;
    private boolean hover = false;
    private boolean down = false;

    public ImageButton(Composite parent, ImageSkin.ButtonSkin skin) {
        this(parent, skin, SWT.NONE);
    }

    public ImageButton(Composite parent, ImageSkin.ButtonSkin skin, int style) {
        // Double buffering keeps the frequent redraws on hover and press from flickering.
        super(parent, style | SWT.DOUBLE_BUFFERED);
        this.skin = skin;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                final ImageSkin.ButtonSkin s = getSkin();
                if (s == null) {
                    return;
                }
                final Rectangle area = getClientArea();
                s.get(isEnabled(), hover, down).draw(e.gc, 0, 0, area.width, area.height);
            }
        });
        addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                hover = true;
                redraw();
            }

            @Override
            public void mouseExit(MouseEvent e) {
                hover = false;
                // Clearing down on exit means a press dragged out never selects, even if the
                // pointer comes back before the release.
                down = false;
                redraw();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                if (e.button == 1) {
                    down = true;
                    redraw();
                }
            }

            @Override
            public void mouseUp(MouseEvent e) {
                // Only a left-button release that follows a press on this control counts.
                if (e.button != 1 || !down) {
                    return;
                }
                down = false;
                redraw();
                final Point size = getSize();
                // The coordinates are relative to the control, so a click must fall between 0 and
                // size-1 on both axes.
                if (e.x >= 0 && e.y >= 0 && e.x < size.x && e.y < size.y) {
                    final Event event = new Event();
                    // Modifier keys and time are passed on so listeners can tell, for example, a
                    // Ctrl-click.
                    event.stateMask = e.stateMask;
                    event.time = e.time;
                    notifyListeners(SWT.Selection, event);
                }
            }
        });
    }

    public ImageSkin.ButtonSkin getSkin() {
        return skin;
    }

    public void setSkin(ImageSkin.ButtonSkin skin) {
        this.skin = skin;
        redraw();
    }

    public void addSelectionListener(SelectionListener listener) {
        final TypedListener typed = new TypedListener(listener);
        addListener(SWT.Selection, typed);
        // The same listener is added for DefaultSelection as well, although the code here only
        // sends Selection.
        addListener(SWT.DefaultSelection, typed);
    }

    public void removeSelectionListener(SelectionListener listener) {
        removeListener(SWT.Selection, listener);
        removeListener(SWT.DefaultSelection, listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Repaints because the disabled state may use a different skin image.
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // The preferred size is the natural size of the enabled skin, whatever state is showing,
        // and 0x0 with no skin.
        final Point size = skin != null ? skin.enabled.getSize() : new Point(0, 0);
        return new Point(wHint != SWT.DEFAULT ? wHint : size.x, hHint != SWT.DEFAULT ? hHint : size.y);
    }
}
