/*
 * Shows a welcome splash image with a Next button and turns either a click on the image or a press
 * of the button into a NextClickEvent sent from this panel. The image's size is read once when the
 * panel is built. That size places the splash and, on every resize, places the button near the
 * splash's lower-right corner while keeping it inside the panel. A main method opens the panel
 * alone in a window.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.desktop.events.NextClickEvent;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.view.HideablePanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class WelcomePanel extends HideablePanel {

    public WelcomePanel(Composite parent) {
        super(parent);
        final Image bg = CPImage.getImage("welcome");

        // The size is captured once here, so the resize listener keeps using the first image's
        // dimensions.
        final Point bgSize = new Point(bg.getBounds().width, bg.getBounds().height);

        final Composite welcomeSplash = new Composite(this, SWT.NONE);
        welcomeSplash.setBackgroundImage(bg);
        // Children are placed by absolute location and size rather than by a layout, so both
        // widgets need explicit bounds.
        welcomeSplash.setLocation(70, 30);
        welcomeSplash.setSize(bgSize.x, bgSize.y);

        // A mouse-down anywhere on the splash sends the same event as the Next button.
        welcomeSplash.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                sendEvent(new NextClickEvent(WelcomePanel.this));
            }
        });

        final Button nextButton = new Button(this, SWT.PUSH);
        nextButton.setText(getString("button.next"));
        // The button is given its preferred size because nothing else would size it.
        nextButton.setSize(nextButton.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        nextButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                sendEvent(new NextClickEvent(WelcomePanel.this));
            }
        });

        // Reposition the next button whenever the panel is resized.
        addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                // make sure button does not get too low/far right
                int splashY = (bgSize.y + 50);
                int windowY = (getBounds().height - 30);
                // For a 400x300 image, splashY is 350; in a panel 600 high the button sits at y
                // 350, and in one 300 high at 270.
                int buttonY = Math.min(splashY, windowY);
                int splashX = (bgSize.x + 25);
                int windowX = (getBounds().width - 50);
                // The smaller of the two wins, so a narrow panel pulls the button left to 50
                // pixels from its right edge.
                int buttonX = Math.min(splashX, windowX);
                nextButton.setLocation(buttonX, buttonY);
            }
        });
    }

    @Override
    public boolean hide() {
        // Always reports success and changes nothing itself.
        return true;
    }

    public static void main(String[] args) {
        final Display display = new Display();
        final Shell shell = new Shell(display, SWT.CLOSE | SWT.RESIZE);
        // Children inherit the shell's background.
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        shell.setLayout(new GridLayout());

        final Composite c = new Composite(shell, SWT.NONE);
        c.setLayoutData(new GridData(GridData.FILL_BOTH));
        c.setLayout(new GridLayout());
        new WelcomePanel(c);

        shell.setSize(700, 600);
        shell.open();

        // Dispatches events until the window is closed, sleeping while idle.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
