/*
 * Ends a form with a row whose button states come from three inputs: enabled (set by callers),
 * loading (set by setLoading, cleared by stopLoading) and cancelMode. updateButtons combines them.
 * Each outcome method (warning, success, errors, reset) stops loading before it sets the status
 * text and colour. Each button press sends a fresh event to every listener, over a copy of the
 * list.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The row that ends a form: a status text (errors, a warning or success), a loader while a request
 * is out, and the submit button with an optional cancel (or undo) button to its left. Its
 * listeners hear a SubmitEvent or CancelEvent when a button is pressed.
 */
public class SubmitForm extends AppComposite {

    /**
     * key is the resource key for the cancel button's text.
     */
    public enum CancelMode {
        /** no cancel button */
        NONE("button.cancel"),
        /** a cancel button */
        CANCEL("button.cancel"),
        /** an undo button, which reverts the form's changes */
        UNDO("button.undo");

        private final String key;

        CancelMode(String key) {
            this.key = key;
        }
    }

    private final CancelMode cancelMode;
    private final Label status;
    private final Loader loader;
    private final Button cancel;
    private final Button submit;
    private final GridFormBuilder form;
    private final List<FormEvent.Listener> listeners = new ArrayList<FormEvent.Listener>();

    private boolean enabled = true;
    private boolean loading;
    private boolean warning;

    public SubmitForm(Composite parent, String submitButton, CancelMode cancelMode) {
        // Takes the parent's id, so getString() keys resolve in the surrounding form's namespace.
        // A parent that is not an AppComposite gives a null id.
        super(parent, parent instanceof AppComposite ? ((AppComposite) parent).getId() : null, SWT.NONE);
        this.cancelMode = cancelMode;
        form = new GridFormBuilder(this);
        // Four columns, in order of creation: status, loader, cancel and submit.
        form.layout().compact().columns(4).spacing(6, 0);

        status = form.createLabel();
        status.setFont(CPFont.DEFAULT);
        form.layout(status).fill(true, false);

        loader = new Loader(this);
        // Kept out of the layout until setLoading, so the hidden loader takes no space.
        form.layout(loader).include(false);

        // Created in every mode, so cancel is never null; NONE only hides it.
        cancel = form.createButton(cancelMode.key);
        if (cancelMode == CancelMode.NONE) {
            form.layout(cancel).include(false);
            cancel.setVisible(false);
        }
        cancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                for (FormEvent.Listener l : new ArrayList<FormEvent.Listener>(listeners)) {
                    l.handleEvent(new FormEvent.CancelEvent(SubmitForm.this));
                }
            }
        });

        submit = form.createButton(submitButton);
        submit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                for (FormEvent.Listener l : new ArrayList<FormEvent.Listener>(listeners)) {
                    l.handleEvent(new FormEvent.SubmitEvent(SubmitForm.this));
                }
            }
        });
    }

    public void addListeners(FormEvent.Listener... l) {
        for (FormEvent.Listener listener : l) {
            listeners.add(listener);
        }
    }

    /**
     * Enables or disables the buttons (not the row itself).
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Kept in a field so updateButtons can combine it with loading. For example,
        // setEnabled(true) while loading still leaves submit off until loading stops.
        this.enabled = enabled;
        updateButtons();
    }

    private void updateButtons() {
        // Cancel when the form is disabled: with CANCEL it stays on; with UNDO it goes off. Both
        // buttons are off while loading.
        submit.setEnabled(enabled && !loading);
        // Undo only makes sense while there is something to undo; cancel is always possible.
        cancel.setEnabled(!loading && (enabled || cancelMode != CancelMode.UNDO));
    }

    public void setSubmitButtonName(String key) {
        submit.setText(getString(key));
        layout(true, true);
    }

    public void setCancelButtonName(String key) {
        cancel.setText(getString(key));
        layout(true, true);
    }

    public void resetCancelButtonName() {
        // Restores the text given by the mode's key after setCancelButtonName changed it.
        setCancelButtonName(cancelMode.key);
    }

    /**
     * A request is out: the buttons wait and the loader turns.
     */
    public void setLoading() {
        loading = true;
        // A new request clears an earlier warning and status text.
        warning = false;
        setStatus("", null);
        form.layout(loader).include(true);
        loader.setVisible(true);
        loader.start();
        updateButtons();
        layout(true, true);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isWarning() {
        return warning;
    }

    public void showWarning(String key, Object... objects) {
        stopLoading();
        // Set after stopLoading. isWarning() stays true until the next setLoading, showSuccess,
        // showErrors or reset.
        warning = true;
        setStatus(getString(key, objects), CPColor.HISTORY_WARNING_YELLOW);
    }

    public void showSuccess() {
        stopLoading();
        warning = false;
        setStatus(getString("save.success"), CPColor.LORBETEC_GREEN);
    }

    /**
     * Shows the errors' texts; no errors means the request succeeded.
     */
    public void showErrors(Collection<CPErrors.Error> errors) {
        // A null or empty collection counts as success and shows the "save.success" text in green.
        if (errors == null || errors.isEmpty()) {
            showSuccess();
            return;
        }
        stopLoading();
        warning = false;
        final StringBuilder text = new StringBuilder();
        for (CPErrors.Error e : errors) {
            if (text.length() > 0) {
                text.append(' ');
            }
            // Error texts are joined with single spaces.
            text.append(Errors.get(e));
        }
        setStatus(text.toString(), CPColor.ERROR_TEXT);
    }

    /**
     * Back to the plain row: no status text, no loader.
     */
    public void reset() {
        stopLoading();
        warning = false;
        setStatus("", null);
    }

    private void stopLoading() {
        loading = false;
        loader.stop();
        loader.setVisible(false);
        form.layout(loader).include(false);
        updateButtons();
    }

    private void setStatus(String text, Color color) {
        // A null colour gives SWT's default foreground, which reset and setLoading use.
        status.setForeground(color);
        SWTUtil.setText(status, text);
        // The tooltip repeats the text, so a status wider than the label can still be read.
        status.setToolTipText(text);
        layout(true, true);
        // A longer or shorter status can change the row's size, so the enclosing form is laid out
        // as well.
        if (getParent() != null) {
            getParent().layout(true, true);
        }
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        // The status label and the loader are given the same colour as the row.
        status.setBackground(color);
        loader.setBackground(color);
    }
}
