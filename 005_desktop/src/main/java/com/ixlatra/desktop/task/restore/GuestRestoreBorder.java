/*
 * Composite that paints a rounded border in the portlet border colour over the background on every
 * paint, double-buffered.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * The rounded frame around the guest restore window's contents.
 */
public class GuestRestoreBorder extends AppComposite {

    private static final int ARC = 12;

    public GuestRestoreBorder(Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        setBackground(CPColor.BACKGROUND);
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                final Rectangle r = getClientArea();
                // Antialiasing smooths the curved corners.
                e.gc.setAntialias(SWT.ON);
                e.gc.setForeground(CPColor.PORTLET_BORDER);
                // Width and height less one keep the right and bottom edges inside the client
                // area; ARC gives 12-pixel rounded corners.
                e.gc.drawRoundRectangle(r.x, r.y, r.width - 1, r.height - 1, ARC, ARC);
            }
        });
    }
}
