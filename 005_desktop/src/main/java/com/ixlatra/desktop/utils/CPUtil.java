/*
 * Factory helpers that create SWT labels, radio buttons and text inputs. Text, font, colour and
 * listener are each applied only when supplied, and any text is treated as a key resolved through
 * CPText.getString before display.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.service.CPText;
import com.renrilin.utils.LangUtils;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CPUtil {

    static public final Logger log = Logger.getLogger(CPUtil.class.getName());

    /**
     * Create a label with an optional key into the text resource bundle
     */
    public static Label createLabel(final Composite parent, final String text, final Font textFont, final Color textColor) {
        // SWT.WRAP lets long resolved text break across lines when the layout limits the label's
        // width.
        final Label lbl = new Label(parent, SWT.WRAP);

        // When LangUtils.hasValue rejects the text, no resource lookup is made and the label stays
        // blank.
        if (LangUtils.hasValue(text)) {
            lbl.setText(CPText.getString(text));
        }

        if (textFont != null) {
            lbl.setFont(textFont);
        }

        if (textColor != null) {
            lbl.setForeground(textColor);
        }

        return lbl;
    }

    /**
     * Passes null for the colour, so the label keeps the parent's default foreground.
     */
    public static Label createLabel(final Composite parent, final String text, final Font textFont) {
        return CPUtil.createLabel(parent, text, textFont, null);
    }

    public static Label createLabel(final Composite parent, final String text) {
        return CPUtil.createLabel(parent, text, null, null);
    }

    /**
     * @param independant
     *            true = the radio button is placed in its own composite so it is not grouped with the other radio
     *            buttons of the parent
     */
    public static Button createRadioButton(final Composite parent, final boolean independant) {

        Composite cmp = parent;
        // SWT makes radio buttons under the same parent mutually exclusive, so wrapping the button
        // in its own composite takes it out of the parent's group; FillLayout makes the button
        // fill that wrapper.
        if (independant) {
            cmp = new Composite(parent, SWT.NONE);
            cmp.setLayout(new FillLayout());
        }

        return new Button(cmp, SWT.RADIO);
    }

    public static Button createRadioButton(final Composite parent) {
        return createRadioButton(parent, false);
    }

    public static Text createTextInput(final Composite parent, final String text, final Font textFont, final Color textColor,
            final ModifyListener listener) {
        // A bordered single-line input; its initial text is resolved through CPText just as the
        // label text is.
        final Text textInput = new Text(parent, SWT.BORDER);

        if (LangUtils.hasValue(text)) {
            textInput.setText(CPText.getString(text));
        }

        if (textFont != null) {
            textInput.setFont(textFont);
        }

        if (textColor != null) {
            textInput.setForeground(textColor);
        }

        // The listener is attached after the initial setText, so setting the starting value does
        // not notify it.
        if (listener != null) {
            textInput.addModifyListener(listener);
        }

        return textInput;
    }

}
