/*
 * A Dialog whose controls are a wrapped message label over a right-aligned row of equally wide
 * buttons chosen by the ButtonStyle. The setters return the box so calls can be chained, and their
 * values are read when open() calls createControls. Each button stores its ButtonId in result and
 * closes the dialog. The style's first button becomes the shell's default button, so Enter presses
 * it.
 */
package com.renrilin.swt.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal message with a row of buttons. After open() returns, getResult() tells which button was
 * pressed; closing the window counts as CANCEL.
 */
public class MessageBox extends Dialog {

    /**
     * Width hint in pixels for the message; longer text wraps at this width and makes the dialog
     * taller.
     */
    private static final int MESSAGE_WIDTH = 350;

    public enum ButtonStyle {
        OK(ButtonId.OK), OKCANCEL(ButtonId.OK, ButtonId.CANCEL), YESNO(ButtonId.YES, ButtonId.NO), YESNOCANCEL(
                ButtonId.YES, ButtonId.NO, ButtonId.CANCEL);

        private final ButtonId[] buttons;

        private ButtonStyle(ButtonId... buttons) {
            this.buttons = buttons;
        }
    }

    public enum ButtonId {
        /**
         * Each key is resolved through the dialog's lookup; a MessageBox is built with no id, so
         * the bare key is used.
         */
        OK("button.ok"), CANCEL("button.cancel"), YES("button.yes"), NO("button.no");

        private final String textKey;

        private ButtonId(String textKey) {
            this.textKey = textKey;
        }
    }

    private String title = "";
    private String message = "";
    private ButtonStyle buttonStyle = ButtonStyle.OK;
    private boolean reverse = false;

    private ButtonId result = ButtonId.CANCEL;

    public MessageBox(Shell parent) {
        super(parent);
    }

    public MessageBox setTitle(String title) {
        this.title = title;
        setText(title != null ? title : "");
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MessageBox setMessage(String message) {
        this.message = message;
        return this;
    }

    public MessageBox setButtonStyle(ButtonStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
        return this;
    }

    /**
     * Shows the buttons in reverse order, so the first one (OK or YES) ends up at the right.
     */
    public MessageBox setReverse(boolean reverse) {
        this.reverse = reverse;
        return this;
    }

    public ButtonId getResult() {
        return result;
    }

    @Override
    public void createControls(AppComposite app) {
        // Reset on every build so that a reused box does not report the button from an earlier
        // opening.
        result = ButtonId.CANCEL;
        app.setLayout(new GridLayout(1, false));

        final Label label = new Label(app, SWT.WRAP);
        label.setFont(app.getFont());
        label.setText(message != null ? message : "");
        final GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        labelData.widthHint = MESSAGE_WIDTH;
        label.setLayoutData(labelData);

        final List<ButtonId> ids = new ArrayList<ButtonId>();
        // Copied into a list so reversing never reorders the enum constant's own array.
        Collections.addAll(ids, buttonStyle.buttons);
        if (reverse) {
            Collections.reverse(ids);
        }
        final Composite row = new Composite(app, SWT.NONE);
        row.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Equal column widths make every button as wide as the widest one.
        row.setLayout(new GridLayout(ids.size(), true));
        for (final ButtonId id : ids) {
            final Button b = new Button(row, SWT.PUSH);
            b.setFont(app.getFont());
            b.setText(app.getString(id.textKey));
            b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            b.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    result = id;
                    close();
                }
            });
            // Compared with the style's first id, not the first button shown, so with reverse on
            // the default stays OK or YES even though it is drawn last.
            if (id == buttonStyle.buttons[0]) {
                app.getShell().setDefaultButton(b);
            }
        }
    }
}
