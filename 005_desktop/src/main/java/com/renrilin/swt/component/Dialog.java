/*
 * Runs a modal window that a subclass fills. open() creates the shell with the constructor's
 * style, puts an AppComposite carrying the dialog id inside it and lets createControls build into
 * it. It then sizes the shell, centres it over the parent and spins the event loop until the shell
 * is disposed. Shell and composite stay null until open(), while getString works at any time
 * because it needs only the id.
 */
package com.renrilin.swt.component;

import com.renrilin.event.IListener;
import com.renrilin.swt.util.UIListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog whose contents live in an AppComposite with the dialog's text id. open() blocks
 * until the dialog is closed.
 */
public abstract class Dialog extends org.eclipse.swt.widgets.Dialog {

    private final String id;

    private Shell shell;
    private AppComposite app;
    private IListener listener;

    public Dialog(Shell parent) {
        this(parent, null);
    }

    public Dialog(Shell parent, String id) {
        // The default style gives a title bar and border and blocks input to the application's
        // other windows while the dialog is open.
        this(parent, id, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    public Dialog(Shell parent, String id, int style) {
        super(parent, style);
        this.id = id;
    }

    @Override
    protected void checkSubclass() {
        // Subclassing is the point of this dialog.
    }

    /**
     * Builds the dialog's controls into its composite.
     */
    public abstract void createControls(AppComposite app);

    /**
     * A coordinate of 0 (or less) is computed from the contents.
     */
    public Point getDefaultSize() {
        return new Point(0, 0);
    }

    /**
     * @return the font of the dialog's contents, or null for the system font
     */
    public Font getFont() {
        return null;
    }

    public String getId() {
        return id;
    }

    public String getString(String key, Object... objects) {
        return AppComposite.lookup(id, key, objects);
    }

    public Shell getShell() {
        return shell;
    }

    public AppComposite getComposite() {
        return app;
    }

    public Color getBackgroundColor() {
        // Before open() there is no composite, so the parent shell's background is returned.
        return app != null ? app.getBackground() : getParent().getBackground();
    }

    /**
     * The dialog as a listener: events reach its handleEvent methods on the UI thread.
     */
    public IListener getListener() {
        if (listener == null) {
            // Created once and cached: if first asked for before open(), it is bound to the parent
            // shell and keeps that binding after the dialog's own shell exists.
            listener = new UIListener(this, shell != null ? shell : getParent());
        }
        return listener;
    }

    public void layout(boolean changed, boolean all) {
        if (app != null && !app.isDisposed()) {
            app.layout(changed, all);
        }
    }

    public void open() {
        final Shell parent = getParent();
        shell = new Shell(parent, getStyle());
        final String title = getText();
        shell.setText(title != null ? title : "");
        shell.setLayout(new FillLayout());
        app = new AppComposite(shell, id, SWT.NONE);
        // Set before createControls so that the code there can read it back with app.getFont().
        if (getFont() != null) {
            app.setFont(getFont());
        }
        createControls(app);

        // Measured only after createControls, because the size depends on the controls it created.
        final Point size = computeSize();
        final Rectangle p = parent.getBounds();
        // Centres over the parent: a 600x400 parent at (100,50) and a 200x100 dialog give a
        // position of (300,200).
        shell.setBounds(p.x + (p.width - size.x) / 2, p.y + (p.height - size.y) / 2, size.x, size.y);
        shell.layout(true, true);
        shell.open();

        final Display display = parent.getDisplay();
        // A nested event loop, so open() returns only once the shell is disposed, for example
        // after close().
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private Point computeSize() {
        final Point wanted = getDefaultSize();
        // A non-positive wanted size becomes SWT.DEFAULT so the shell computes that dimension
        // itself: a default size of (400,0) gives a width of 400 and the height computed for that
        // width.
        final int wHint = wanted.x > 0 ? wanted.x : SWT.DEFAULT;
        final int hHint = wanted.y > 0 ? wanted.y : SWT.DEFAULT;
        final Point computed = shell.computeSize(wHint, hHint, true);
        return new Point(wanted.x > 0 ? wanted.x : computed.x, wanted.y > 0 ? wanted.y : computed.y);
    }

    public void close() {
        // Does nothing before open() or once the shell is gone, so repeated calls are harmless.
        if (shell != null && !shell.isDisposed()) {
            shell.close();
        }
    }

    public boolean isDisposed() {
        return shell == null || shell.isDisposed();
    }
}
