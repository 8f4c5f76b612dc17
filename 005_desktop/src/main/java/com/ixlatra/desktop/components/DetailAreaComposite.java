/*
 * Paints a double-buffered panel with a rounded background fill, a drop shadow built from one
 * corner image and one edge image, and a small tab stub sticking out on the left beside the
 * selected task row. The single Transform is mirrored or rotated so that those two images cover
 * all four corners and all four edges. Task selection events set selectedTask and redraw; reset
 * clears it. The Transform belongs to the widget and is disposed when the widget is disposed.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class DetailAreaComposite extends AppComposite {

    /**
     * Corner piece of the shadow; its width is also used as the corner size when edge lengths are
     * worked out.
     */
    private final Image dsTopLeft;
    private final Image dsTop;
    /**
     * Reused by every paint step, and each step sets its elements before use, so no earlier state
     * carries over.
     */
    private final Transform transform;

    private boolean shadowOn = true;
    /**
     * -1 means no stub is drawn; otherwise it is a row index counted from the top in steps of
     * TASK_HEIGHT.
     */
    private int selectedTask = -1;

    /**
     * Row i's stub spans y from 38*i to 38*i+38; index 2 gives 76 to 114.
     */
    private static int TASK_HEIGHT = 38;
    /**
     * Left gap kept free for the tab stub; the shadow and the background both start right of it.
     */
    private static int TAB_INDENT = 10;

    public DetailAreaComposite(Composite parent, int style) {
        super(parent, null, style | SWT.DOUBLE_BUFFERED);
        this.transform = new Transform(getDisplay());
        dsTopLeft = CPImage.getImage(CPImage.ROUNDED_DS_TOP_LEFT);
        dsTop = CPImage.getImage(CPImage.ROUNDED_DS_TOP);

        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent event) {
                DetailAreaComposite.this.paintControl(event);
            }
        });
        addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent event) {
                disposeControl();
            }
        });
    }

    /**
     * Draws the whole area in one pass: the drop shadow on the edges, the rounded background and the small tab-stub
     * on the selected task item.
     */
    private void paintControl(PaintEvent event) {
        GC gc = event.gc;
        gc.setAntialias(SWT.ON);

        // image bounds
        int cornerImageWidth = dsTopLeft.getBounds().width;
        int edgeImageWidth = dsTop.getBounds().width;
        int edgeImageHeight = dsTop.getBounds().height;
        // window bounds
        int width = getSize().x;
        int height = getSize().y;
        // derived bounds for drawing
        int edgeWidth = Math.max(width - (cornerImageWidth * 2) - TAB_INDENT, 0);
        // The corner width also serves as its height here, so the side edges fill the height
        // between two corners.
        int edgeHeight = Math.max(height - (cornerImageWidth * 2), 0);
        int dropShadowX = TAB_INDENT;

        // A repaint request covering exactly the stub strip (origin, TAB_INDENT+12 wide) draws
        // only the top-left corner, the left edge and a narrow fill.
        boolean leftEdgeOnly = (event.x == 0 && event.y == 0 && event.width == TAB_INDENT + 12);

        // drop shadow stuff
        if (shadowOn) {
            // Draw shadow for this composite
            gc.drawImage(dsTopLeft, dropShadowX, 0); // Top Left
            if (!leftEdgeOnly) {
                gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, cornerImageWidth + dropShadowX, 0, edgeWidth,
                        edgeImageHeight); // Top
                // Mirroring x means the corner drawn at -width lands flipped at width-cw..width,
                // the top-right corner.
                transform.setElements(-1, 0, 0, 1, 0, 0);
                gc.setTransform(transform);
                gc.drawImage(dsTopLeft, -width, 0); // Top Right
                // Mirroring y puts images drawn at -height flipped at the bottom, for the
                // bottom-left corner and the bottom edge.
                transform.setElements(1, 0, 0, -1, 0, 0);
                gc.setTransform(transform);
                gc.drawImage(dsTopLeft, dropShadowX, -height); // Bottom Left
                gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, cornerImageWidth + dropShadowX, -height,
                        edgeWidth, edgeImageHeight); // Bottom
                // Both axes mirrored, for the bottom-right corner.
                transform.setElements(-1, 0, 0, -1, 0, 0);
                gc.setTransform(transform);
                gc.drawImage(dsTopLeft, -width, -height); // Bottom Right

                // Right
                transform.setElements(1, 0, 0, 1, 0, 0);
                // A 90° rotation maps (x, y) to (-y, x), so the strip drawn at x
                // cw..cw+edgeHeight, y -width lands as a vertical strip along the right side from
                // y cw to height-cw.
                transform.rotate(90);
                gc.setTransform(transform);
                gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, cornerImageWidth, -width, edgeHeight,
                        edgeImageHeight);
            }
            // Left
            transform.setElements(1, 0, 0, 1, 0, 0);
            // A 270° rotation maps (x, y) to (y, -x); drawing from x -(height-cw) for edgeHeight
            // lands as a vertical strip at x TAB_INDENT covering y cw to height-cw.
            transform.rotate(270);
            gc.setTransform(transform);
            gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, -(height - cornerImageWidth), dropShadowX,
                    edgeHeight, edgeImageHeight);
        }

        // Fill main area with background colour
        int roundedWidth = leftEdgeOnly ? 10 : (width - 8 - TAB_INDENT);
        // Back to identity, because the left-edge step left a rotation on the GC.
        transform.setElements(1, 0, 0, 1, 0, 0);
        gc.setTransform(transform);
        // Starts 5 px right of the indent and stops 5 px above the bottom, with corner radius 20.
        gc.fillRoundRectangle(TAB_INDENT + 5, 0, roundedWidth, height - 5, 20, 20);

        // draw selected task-line
        if (selectedTask > -1) {
            int offset = selectedTask * TASK_HEIGHT;
            int tabHeight = TASK_HEIGHT;

            if (shadowOn) {
                // Draw bottom border top
                transform.setElements(1, 0, 0, -1, 0, 0);
                gc.setTransform(transform);
                gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, 0, -(offset + tabHeight + 5), TAB_INDENT + 5,
                        edgeImageHeight);
                // Identity again so the stub is filled at its plain coordinates.
                transform.setElements(1, 0, 0, 1, 0, 0);
                gc.setTransform(transform);
            }

            // draw task tab
            gc.fillRectangle(0, offset, TAB_INDENT + 12, tabHeight);
        }
    }

    @Override
    public Color getBackground() {
        // Always reports the theme background, whatever was set on the widget.
        return CPColor.BACKGROUND;
    }

    public void handleEvent(MainWindow.Event.TaskSelectedEvent event) {
        this.selectedTask = -1;
        // A negative index from the event leaves no row selected.
        if (event.getTaskListIndex() >= 0) {
            this.selectedTask = event.getTaskListIndex();
        }
        redrawTabStub();
    }

    public void reset() {
        this.selectedTask = -1;
        redrawTabStub();
    }

    private void redrawTabStub() {
        // Repaints the whole control, not only the stub strip.
        this.redraw();
    }

    private void disposeControl() {
        transform.dispose();
    }

    public void setShadowOn(boolean shadowOn) {
        this.shadowOn = shadowOn;
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        Shell shell = app.getShell();
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite.setLayout(new GridLayout());

        DetailAreaComposite dsc = new DetailAreaComposite(composite, SWT.NONE);
        dsc.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout dscLayout = new GridLayout();
        dscLayout.marginHeight = 20;
        dscLayout.marginWidth = 20;
        dsc.setLayout(dscLayout);

        shell.setSize(600, 500);
        shell.open();

        dsc.layout();
        composite.layout();
        app.run();
    }
}
