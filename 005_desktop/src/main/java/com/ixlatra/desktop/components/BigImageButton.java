/*
 * A clickable bordered group that shows an image with an optional centered caption below it,
 * styled with the portlet colours and font and a hand cursor. One shared mouse adapter is attached
 * to the group, the inner form, the image and the caption. A press anywhere inside sets the
 * mouseDown flag, and the next release fires SWT.Selection. Callers listen through
 * addSelectionListener, and main builds a sample window with one button.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TypedListener;

public class BigImageButton extends StyleableGroup {

    /**
     * Set by a press on any part of the button and cleared on every release, so only a release
     * that follows a press counts as a click.
     */
    private boolean mouseDown = false;

    public BigImageButton(Composite parent, Image image, String text) {
        super(parent);
        setFillColor(CPColor._CommonColor.WHITE);
        // Captured so the anonymous adapter can reach this instance's flag and notifyListeners.
        final BigImageButton self = this;
        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(2);

        MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                self.mouseDown = true;
            }

            @Override
            public void mouseUp(MouseEvent e) {
                // A release without a recorded press fires nothing.
                boolean clicked = self.mouseDown;
                if (clicked) {
                    self.notifyListeners(SWT.Selection, new Event());
                }
                self.mouseDown = false;
            }
        };
        this.addMouseListener(mouseListener);

        CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().compact();

        GridFormBuilder contentsForm = form.createForm(1);
        // Child controls receive their own mouse events, so each one needs the adapter for clicks
        // on it to register.
        contentsForm.getComposite().addMouseListener(mouseListener);
        contentsForm.layout().compact();
        form.layout(contentsForm).fill(true, true).align(SWT.FILL, SWT.CENTER);
        contentsForm.setFont(CPFont.getBold("font.small")); //$NON-NLS-1$

        ImageWidget imageControl = contentsForm.createImage(image, SWT.DOUBLE_BUFFERED);
        form.layout(imageControl).fill(true, false).align(SWT.CENTER, SWT.CENTER);
        imageControl.addMouseListener(mouseListener);

        // With empty text no label is made, and the image is the only content.
        if (LangUtils.hasValue(text)) {
            Label label = contentsForm.createLabel();
            label.setAlignment(SWT.CENTER);
            label.setText(text);
            form.layout(label).fill(true, true).align(SWT.CENTER, SWT.CENTER);
            label.addMouseListener(mouseListener);
        }
    }

    /**
     * Registers the same wrapper for Selection and DefaultSelection; the adapter in this class
     * sends only Selection.
     */
    public void addSelectionListener(SelectionListener l) {
        TypedListener typedListener = new TypedListener(l);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    /**
     * Standalone demo: loads fonts with empty properties, shows one button in a 120 by 120 shell
     * and prints a line on each click.
     */
    public static void main(String[] args) {
        CPFont.loadFonts(Display.getDefault(), new Properties());

        AppComposite app = AppComposite.createApp();
        Image image = CPImage.getImage("icon_house_red");
        BigImageButton button = new BigImageButton(app, image, "External Big Drive");
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                System.out.println("Hello");
            }
        });
        GridLayoutDataBuilder.create(button).fill(true, true);
        app.getShell().setSize(120, 120);
        app.run();
    }

}
