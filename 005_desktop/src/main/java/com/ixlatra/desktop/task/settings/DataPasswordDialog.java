/*
 * Modal dialog with two modes chosen at construction. With privatee set, it asks for a new
 * private-data password and returns it only after the user confirms a warning. Otherwise it checks
 * the typed account password against the stored hash and returns the plain text only on a match.
 * createControls builds the input for the chosen mode, ModifyEvent keeps submit enabled only while
 * that input is non-empty, and Submit or Cancel close the dialog. Callers read getResult() after
 * open().
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.crypto.StringHasher;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DataPasswordDialog extends CPDialog implements FormEvent.Listener {
    public enum ButtonId {
        OK, CANCEL
    }

    /**
     * Base dialog ID. The constructor appends ".private" or ".account", giving for example
     * "Settings.Security.PrivateDataPassword.account".
     */
    private static String ID = "Settings.Security.PrivateDataPassword";

    private static int WINDOW_WIDTH = 500;

    private final boolean privatee;
    /**
     * Hash compared with the typed text in account mode through StringHasher.checkPassword;
     * private mode never reads it.
     */
    private final String accountHashPassword;

    private CPGridFormBuilder form;

    private Text accountPassword;
    private PasswordPrompt privatePassword;
    private SubmitForm submit;

    /**
     * Password handed back to the caller; it is null until a successful submit and is set to null
     * again on cancel.
     */
    private String result;

    public DataPasswordDialog(Shell parent, String password, boolean privatee) {
        super(parent, ID + (privatee ? ".private" : ".account"));

        this.accountHashPassword = password;
        this.privatee = privatee;
    }

    @Override
    public void createControls(AppComposite app) {
        form = new CPGridFormBuilder(app);
        // Two columns hold the label beside its input, while the intro and submit rows span both.
        form.layout().columns(2).margin(15, 15, 15, 45);
        form.addListeners(this);

        final Label msg = form.createLabel("intro");
        form.layout(msg).span(2).fill(true, false);

        final Label lbl = form.createLabel("password");
        form.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        if (SystemProperties.isOs(Os.Macintosh)) {
            // Only on Macintosh is the label indented 8 in the second axis, with -1 passed for the
            // first.
            form.layout(lbl).indent(-1, 8);
        }

        // Only one of privatePassword and accountPassword is created and the other stays null,
        // which is why isModified and the submit handler branch on privatePassword being null.
        if (privatee) {
            privatePassword = form.createPasswordPrompt();
            privatePassword.setMaxChars(128);
            privatePassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
            form.layout(privatePassword).fill(true, false);
        } else {
            accountPassword = form.createPasswordInput(200);
            // Both modes cap input at 128 characters.
            new TextFilter(accountPassword).setMaxChars(128);
        }

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2);
        submit.addListeners(this);
        // Submit starts disabled because the freshly created input is empty.
        submit.setEnabled(isModified());

        layout(true, true);
    }

    @Override
    public Point getDefaultSize() {
        // A height of 0 is passed alongside the fixed 500-pixel width.
        return new Point(WINDOW_WIDTH, 0);
    }

    public String getResult() {
        return result;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {

        if (privatePassword != null) {
            // give a warning prompt
            final String title = form.getString("warning.title");
            final String msg = form.getString("warning.message");
            final CPMessageBox mb = new CPMessageBox(getShell());
            mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
            mb.open();
            MessageBox.ButtonId r = mb.getResult();
            // If the user picks Cancel in the warning, result keeps its previous value and the
            // dialog still closes below.
            if (r == MessageBox.ButtonId.OK) {
                result = privatePassword.getPassword();
            }
        } else {
            // verify account password
            final String passwd = accountPassword.getText();
            final boolean valid = StringHasher.checkPassword(passwd, accountHashPassword);
            if (!valid) {
                // On a mismatch the field is cleared, error 12008 is shown on the form, and the
                // method returns before close(), so the user can try again.
                accountPassword.setText("");
                final Collection<CPErrors.Error> errors = new ArrayList<CPErrors.Error>();
                errors.add(new CPErrors.Error(12008, new String[0]));
                submit.showErrors(errors);
                return;
            }

            result = passwd;
        }

        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Re-evaluated on every edit, so emptying the field disables submit again.
        submit.setEnabled(isModified());
    }

    private boolean isModified() {
        if (privatePassword != null) {
            return LangUtils.hasValue(privatePassword.getPassword());
        } else {
            return LangUtils.hasValue(accountPassword.getText());
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        result = null;
        close();
    }

    /**
     * Standalone demo: a button opens the dialog in account mode with the hash of "test" as the
     * stored password, then shows the returned text, or "null", in a label.
     */
    public static void main(String[] args) {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());

        final Button b = new Button(app, SWT.BORDER);
        final Label l = new Label(app, SWT.NONE);
        b.setText("Show MessageBox");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final DataPasswordDialog mb = new DataPasswordDialog(app.getShell(), StringHasher.C42.hash("test"), false);
                mb.open();

                if (LangUtils.hasValue(mb.getResult()))
                    l.setText(mb.getResult());
                else
                    l.setText("null");
                app.layout(true, true);
            }
        });
        app.getShell().setSize(400, 300);
        app.run();
    }
}
