/*
 * A one-column composite with no margins: a bordered single-line field on top and a label one
 * pixel below it, both stretched to the full width. The caption goes through getString, so it is
 * looked up under the id of an AppComposite parent and may be literal with a leading "!". Font,
 * focus and enabling are passed on to the field; the label's font is set on its own.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A text field with its caption beneath it.
 */
public class LabeledText extends AppComposite {

    private final Text text;
    private final Label label;

    public LabeledText(Composite parent, String labelText) {
        super(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 1;
        setLayout(layout);
        text = new Text(this, SWT.SINGLE | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        label = new Label(this, SWT.NONE);
        label.setText(getString(labelText));
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String value) {
        // Null clears the field, because SWT's Text.setText rejects null.
        text.setText(value != null ? value : "");
    }

    public Text getTextControl() {
        return text;
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        text.setFont(font);
    }

    public void setLabelFont(Font font) {
        label.setFont(font);
    }

    @Override
    public boolean setFocus() {
        return text.setFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        text.setEnabled(enabled);
    }
}
