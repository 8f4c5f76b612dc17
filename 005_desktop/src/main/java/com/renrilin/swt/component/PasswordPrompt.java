/*
 * Builds a one-column grid of two masked single-line fields. Each field has a caption beneath it,
 * with text from getString for the keys "password" and "confirm". The reading methods compare the
 * two entries. Text limit, fonts, enabled state and modify listeners are applied to both fields,
 * so the fields always behave alike.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a new password twice, each field captioned beneath in a smaller font. The password
 * counts only once both entries match.
 */
public class PasswordPrompt extends AppComposite {

    private final Text password;
    private final Text confirm;
    private final Label passwordLabel;
    private final Label confirmLabel;

    public PasswordPrompt(Composite parent) {
        super(parent, PasswordPrompt.class.getSimpleName(), SWT.NONE);
        // Zero margins and one-pixel vertical spacing keep each caption close under its field.
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 1;
        setLayout(layout);
        // The order of creation sets the order in the one-column grid: field, caption, field,
        // caption.
        password = createInput();
        passwordLabel = createCaption("password");
        confirm = createInput();
        confirmLabel = createCaption("confirm");
    }

    private Text createInput() {
        final Text t = new Text(this, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return t;
    }

    private Label createCaption(String key) {
        final Label l = new Label(this, SWT.NONE);
        l.setText(getString(key));
        l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return l;
    }

    /**
     * @return the password when both entries match, otherwise an empty string
     */
    public String getPassword() {
        final String p = password.getText();
        // Example: "abc" and "abc" give "abc", while "abc" and "abd" give "". Two empty fields
        // also give "", so an empty result does not tell a mismatch from a blank entry.
        return p.equals(confirm.getText()) ? p : "";
    }

    public boolean isConfirmed() {
        // Two empty fields count as confirmed.
        return password.getText().equals(confirm.getText());
    }

    public void clear() {
        password.setText("");
        confirm.setText("");
    }

    public void setMaxChars(int maxChars) {
        password.setTextLimit(maxChars);
        confirm.setTextLimit(maxChars);
    }

    /**
     * @param font for the fields
     * @param labelFont for the captions
     */
    public void setFont(Font font, Font labelFont) {
        super.setFont(font);
        // Each child gets its font separately, so the captions can use the smaller labelFont while
        // the fields use font.
        password.setFont(font);
        confirm.setFont(font);
        passwordLabel.setFont(labelFont);
        confirmLabel.setFont(labelFont);
    }

    public void addModifyListener(ModifyListener l) {
        // The same listener goes on both fields, so it fires when either one changes; it can then
        // ask isConfirmed.
        password.addModifyListener(l);
        confirm.addModifyListener(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        password.setEnabled(enabled);
        confirm.setEnabled(enabled);
    }

    @Override
    public boolean setFocus() {
        // Focus always goes to the first field.
        return password.setFocus();
    }
}
