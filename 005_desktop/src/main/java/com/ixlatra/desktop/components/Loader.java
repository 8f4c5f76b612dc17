/*
 * A busy indicator: an animated image next to a text label, with a Stopwatch that times each run.
 * start puts the icon back into the layout, resets the stopwatch and starts the animation; stop
 * halts both, and setRunning switches both on or off. hideIcon drops the icon from the layout
 * without stopping it. Font and background changes are passed on to both children.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AnimatedImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.Stopwatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class Loader extends AppComposite {

    private final AnimatedImage icon;
    private final Label label;

    private final Stopwatch stopWatch = new Stopwatch();

    private final GridFormBuilder form;

    public Loader(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);
        // This builder lays out the two columns and creates the label.
        GridFormBuilder frm = new GridFormBuilder(this);
        frm.layout().compact().columns(2);

        ImageLoader ellipses = CPImage.getAnimatedGif("loader");

        icon = new AnimatedImage(this, ellipses);
        // Created after the icon so that it takes the second column.
        label = frm.createLabel();

        // A second builder over the same composite, used only to change the children's layout data
        // (indent, include).
        form = new GridFormBuilder(this);
        // Leaves 10 px between the icon and the text.
        form.layout(label).indent(10, 0);
    }

    public int getHeight() {
        // The height comes from the icon's current size, not the label's.
        return icon.getSize().y;
    }

    public void start() {
        // Brings back an icon that hideIcon may have taken out of the layout.
        form.layout(icon).include(true);
        // The stopwatch is reset at each start and stopped at each stop, so getStopwatch reflects
        // the latest run.
        stopWatch.reset();
        icon.start();
    }

    public void stop() {
        stopWatch.stop();
        icon.stop();
    }

    public void setRunning(boolean running) {
        if (running) {
            stopWatch.reset();
        } else {
            stopWatch.stop();
        }
        icon.setRunning(running);
    }

    public boolean isRunning() {
        return icon.isRunning();
    }

    public void hideIcon() {
        // The icon leaves the layout, but its animation keeps its current running state.
        form.layout(icon).include(false);
    }

    public void setText(String text, Object... objects) {
        label.setText(getString(text, objects));
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        label.setFont(font);
        icon.setFont(font);
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        icon.setBackground(color);
        label.setBackground(color);
    }

    public Stopwatch getStopwatch() {
        return stopWatch;
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        app.setLayout(new GridLayout());
        app.getShell().setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        Loader loader = new Loader(app);
        loader.setFont(CPFont.SMALL);
        loader.setText("!Loading");
        loader.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        loader.start();
        app.setSize(50, 100);
        app.run();
    }

}
