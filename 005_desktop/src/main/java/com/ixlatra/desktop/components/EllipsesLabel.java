/*
 * Shows a text label followed by an animated ellipsis image in a compact two-column grid. start,
 * stop and setRunning pass straight to the animation, and setText resolves its text and format
 * arguments through getString before showing it.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AnimatedImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Label;

public class EllipsesLabel extends AppComposite {

    private final Label label;
    private final AnimatedImage icon;

    public EllipsesLabel(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);
        GridLayoutBuilder.create(this).columns(2).compact();

        label = new Label(this, SWT.NONE);
        ImageLoader ellipses = CPImage.getAnimatedGif("ellipses");
        icon = new AnimatedImage(this, ellipses);
        // The image cell takes the GIF's logical screen size and sits at the bottom-left, next to
        // the end of the text.
        GridLayoutDataBuilder.create(icon).size(ellipses.logicalScreenWidth, ellipses.logicalScreenHeight).align(SWT.LEFT, SWT.BOTTOM);
    }

    public void start() {
        icon.start();
    }

    public void stop() {
        icon.stop();
    }

    public void setRunning(boolean running) {
        icon.setRunning(running);
    }

    /**
     * The text goes through getString with the given arguments, not straight to the label.
     */
    public void setText(String text, Object... objects) {
        label.setText(getString(text, objects));
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        app.getShell().setLayout(new FillLayout());
        app.setLayout(new FillLayout());
        EllipsesLabel loader = new EllipsesLabel(app);
        loader.setText("!Scanning");
        loader.start();
        app.getShell().setSize(100, 50);
        app.run();
    }
}
