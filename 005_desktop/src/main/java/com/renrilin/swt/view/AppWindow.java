package com.renrilin.swt.view;

import com.renrilin.event.Publisher;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A top-level window: owns its shell, fills it in createContents on the first open, and publishes
 * window events. Its text id is the simple class name.
 */
public abstract class AppWindow extends Publisher {

    protected final Shell shell;

    private boolean contentsCreated = false;

    public AppWindow(Display display, int style) {
        shell = new Shell(display, style);
    }

    /**
     * Builds the window's widgets; runs once, before the window first opens. A window that builds
     * them in its constructor has nothing left to do here.
     */
    protected void createContents() {
    }

    /**
     * @return the size the window opens at when no bounds are given
     */
    protected Point getSize() {
        return shell.computeSize(-1, -1);
    }

    /**
     * @return the smallest size the user can shrink the window to
     */
    protected Point getMinSize() {
        return new Point(0, 0);
    }

    public String getString(String key, Object... objects) {
        return AppComposite.lookup(getClass().getSimpleName(), key, objects);
    }

    public Shell getShell() {
        return shell;
    }

    public Display getDisplay() {
        return shell.getDisplay();
    }

    /**
     * Opens the window at its default size, centred on the primary monitor.
     */
    public void open() {
        open(null);
    }

    /**
     * Opens the window at the given bounds, or at its default size centred when bounds is null.
     */
    public void open(Rectangle bounds) {
        createContentsOnce();
        final Point min = getMinSize();
        shell.setMinimumSize(min.x, min.y);
        if (bounds != null) {
            shell.setBounds(bounds);
        } else {
            final Point size = getSize();
            final Rectangle area = shell.getDisplay().getPrimaryMonitor().getClientArea();
            shell.setBounds(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2, size.x, size.y);
        }
        shell.layout(true, true);
        shell.open();
    }

    private void createContentsOnce() {
        if (!contentsCreated) {
            contentsCreated = true;
            createContents();
        }
    }

    public boolean isOpen() {
        return !shell.isDisposed() && shell.isVisible();
    }

    public boolean isDisposed() {
        return shell.isDisposed();
    }

    /**
     * Makes an opened window visible again and brings it to the front.
     */
    public void show() {
        if (shell.isDisposed()) {
            return;
        }
        if (shell.getMinimized()) {
            shell.setMinimized(false);
        }
        shell.setVisible(true);
        shell.setActive();
    }

    public void hide() {
        if (!shell.isDisposed()) {
            shell.setVisible(false);
        }
    }

    public void close() {
        if (!shell.isDisposed()) {
            shell.close();
        }
    }
}
