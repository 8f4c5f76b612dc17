/*
 * Edits the list of user exclusion patterns, each either a file-name suffix or a regular
 * expression. A text field, a regex checkbox and an add button append entries to a `RegExList`,
 * which holds the pending list and decides whether anything changed. In suffix mode, characters
 * not allowed in file names for the current OS are stripped both as text is typed and when the
 * button state is recomputed. `revert` loads the list at creation and `handleModelUpdate` reloads
 * it when the model changes. On OK a cloned config with its user excludes replaced is sent to
 * `Services`, and the dialog closes when the matching response reports success.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.RegExList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.BackupConfig;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsBackupExclusionsDialog extends CPDialog implements FormEvent.Listener, IModelObserver,
        VerifyListener, ModifyListener {

    /**
     * Keys for layout size groups; `ADD_EXCLUDE` is passed to `sizeGroupY` for the label block.
     */
    private enum SizeGroup {
        MAIN,
        ADD_EXCLUDE
    }

    private static final Logger log = Logger.getLogger(SettingsBackupExclusionsDialog.class.getName());

    private CPMigFormBuilder form;
    private Label addExcludeLabel;
    private Label addExcludeNoteLabel;
    private Text addExcludeText;
    private ImageButton addExcludeButton;
    private Button addExcludeType;
    private Link addExcludeLink;
    private RegExList patterns;
    private SubmitForm submit;

    public SettingsBackupExclusionsDialog(Shell parent) {
        // Modal, titled and resizable, unlike a dialog built with the default style.
        super(parent, "Settings.Backup.Exclusions", SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
    }

    @Override
    public void createControls(AppComposite app) {
        final SettingsBackupExclusionsDialog self = this;
        app.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services services = Services.getInstance();
                if (self.getListener() != null) {
                    services.removeListener(self.getListener());
                }
                ConfigModel.getInstance().removeObserver(self);
            }
        });

        form = new CPMigFormBuilder(app, CPMigLayout.createFreeForm());
        form.layout().columns(1).margin("15").fill(true, true).rows("");
        form.addListeners(this);

        createAddExpression(form);
        createRemoveExpression(form);

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).growx();
        submit.addListeners(this);
        // Depends only on the pattern list, since text still in the input field is not counted as
        // a change.
        submit.setEnabled(isModified());

        // don't set up a default button
        getShell().setDefaultButton(null);

        revert();

        ConfigModel.getInstance().addObserver(this);
    }

    /**
     * Reloads the list and its locked state from the model and clears any half-typed entry. The
     * text field's lock is read from `backupPaths.userExcludes` on the config itself.
     */
    public void handleModelUpdate(ConfigModel model) {
        PatternList patternList = model.getUserExcludes().getValue();
        patterns.update(false, patternList);
        patterns.setEnabled(!model.getUserExcludes().isLocked());

        addExcludeText.setText("");
        addExcludeText.setEnabled(!model.getConfig().serviceBackup.backup.backupPaths.userExcludes.isLocked());
    }

    /**
     * Builds a label column (label plus a small faded note), a text row with the add button, and
     * an option row with the regex checkbox and the help link.
     */
    private void createAddExpression(CPMigFormBuilder parent) {
        final SettingsBackupExclusionsDialog self = this;
        AppComposite composite = parent.createChild();
        final GridFormBuilder labelForm = GridFormBuilder.createInstance(composite);

        // Minimum width 100, otherwise preferred; height is shared through the `ADD_EXCLUDE` size
        // group.
        parent.layout(labelForm.getComposite()).sizeGroupY(SizeGroup.ADD_EXCLUDE).size("100:pref", null);
        labelForm.layout().compact();

        addExcludeLabel = labelForm.createLabel("suffixLabel");
        labelForm.layout(addExcludeLabel).fill(true, false);

        addExcludeNoteLabel = labelForm.createLabel("suffixNoteLabel");
        labelForm.layout(addExcludeNoteLabel).fill(true, false);
        addExcludeNoteLabel.setFont(CPFont.SMALL);
        addExcludeNoteLabel.setForeground(CPColor.FADED_TEXT);

        AppComposite textComposite = parent.createChild();
        CPGridFormBuilder textForm = new CPGridFormBuilder(textComposite);
        parent.layout(textComposite).growx().indent(0, CPLayout.SPACING_TEXT);
        textForm.layout().compact().columns(2);

        addExcludeText = textForm.createTextInput();
        textForm.layout(addExcludeText).fill(true, false);
        // Re-evaluates the add button after every text change, including changes made by
        // `setText`.
        addExcludeText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                self.updateAddExcludeButtonState();
            }
        });
        addExcludeText.addVerifyListener(self);

        addExcludeButton = textForm.createImageButton("button_plus");
        // Starts disabled because the text field starts empty.
        addExcludeButton.setEnabled(false);
        textForm.layout(addExcludeButton).indent(CPLayout.SPACING_TEXT, -1);

        addExcludeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.addSuffix();
            }
        });
        // Enter adds the entry only when the text has a value according to `LangUtils.hasValue`,
        // matching the add button's enabled rule.
        addExcludeText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.character != SWT.CR) {
                    return;
                }
                if (LangUtils.hasValue(self.addExcludeText.getText())) {
                    self.addSuffix();
                }
            }

        });

        GridFormBuilder optionForm = textForm.createForm(2);
        // Mac gets a compact option row with no top indent, while other platforms get zero margins
        // and a 3-pixel top indent.
        if (SystemProperties.isOs(Os.Macintosh)) {
            optionForm.layout().compact();
            textForm.layout(optionForm).indent(CPLayout.SPACING_TEXT, 0);
        } else {
            optionForm.layout().margin(0, 0);
            textForm.layout(optionForm).indent(CPLayout.SPACING_TEXT, 3);
        }
        textForm.layout(optionForm).span(2);
        addExcludeType = optionForm.createCheckbox();
        addExcludeType.setBackground(getBackgroundColor());
        optionForm.layout(addExcludeType).indent(2, -1);
        // Switching mode swaps the label text, hides the note in regex mode and recomputes the
        // button. Switching to suffix mode therefore also strips invalid characters typed in regex
        // mode. Focus returns to the field with the caret at the end, and the layout is redone
        // because the label's size may change.
        addExcludeType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean regex = self.addExcludeType.getSelection();
                if (regex) {
                    String txt = optionForm.getString("regexLabel");
                    self.addExcludeLabel.setText(txt);
                } else {
                    String txt = optionForm.getString("suffixLabel");
                    self.addExcludeLabel.setText(txt);
                }
                self.addExcludeNoteLabel.setVisible(!regex);
                self.updateAddExcludeButtonState();
                self.addExcludeText.setFocus();
                int len = LangUtils.length(self.addExcludeText.getText());
                self.addExcludeText.setSelection(len);
                self.layout(true, true);
            }
        });
        addExcludeLink = optionForm.createLink("regexButton");
        addExcludeLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Opens the link's target with the system handler through `Program.launch`.
                Program.launch(event.text);
            }
        });

    }

    private void createRemoveExpression(CPMigFormBuilder parent) {
        patterns = new RegExList(parent.getComposite());
        // Minimum and preferred size are both fixed at 425 by 250, but the list still grows with
        // the dialog.
        parent.layout(patterns).size("425:425", "250:250").hidemode(0).gap(null, null, "7", null)
                .growy().growx().indentTextInputReadOnly();
        // List changes arrive in `modifyText`, which refreshes layout and the OK button.
        patterns.addModifyListener(this);
    }

    /**
     * Blank input just resets the button state. Otherwise the trimmed text is added with the
     * current regex flag, the field is cleared, and the layout and OK button are refreshed.
     */
    protected void addSuffix() {
        String exclude = addExcludeText.getText();
        boolean regex = addExcludeType.getSelection();
        if (!LangUtils.hasValue(exclude)) {
            updateAddExcludeButtonState();
            return;
        }

        patterns.add(exclude.trim(), regex);
        addExcludeText.setText("");
        updateAddExcludeButtonState();
        layout(true, true);
        submit.setEnabled(isModified());

    }

    public void verifyText(VerifyEvent e) {
        boolean regex = addExcludeType.getSelection();
        // Applies only to insertions into the exclude field in suffix mode; regular expressions
        // are left untouched.
        if (e.doit && e.widget == addExcludeText && !regex) {
            Os os = SystemProperties.getOs();
            // Replaces the text about to be inserted with a version stripped of characters invalid
            // in file names on this OS.
            e.text = PatternList.stripInvalidFilenameCharacters(e.text, os);
            e.doit = true;
        }
    }

    /**
     * Enables the add button when there is text. In suffix mode it also rewrites the field if it
     * still holds invalid characters. That `setText` re-enters this method through the modify
     * listener, but the text is clean then, so it stops.
     */
    private void updateAddExcludeButtonState() {
        String exclude = addExcludeText.getText();
        boolean regex = addExcludeType.getSelection();
        boolean enable = LangUtils.hasValue(exclude);
        addExcludeButton.setEnabled(enable);
        if (enable && !regex) {
            // strip characters that are not allowed in file names
            Os os = SystemProperties.getOs();
            String cleanSuffix = PatternList.stripInvalidFilenameCharacters(exclude, os);
            if (!cleanSuffix.equals(exclude)) {
                addExcludeText.setText(cleanSuffix);
            }
        }
    }

    /**
     * Loads the model's current excludes with `update(true)` and disables the list when the
     * setting is locked.
     */
    private void revert() {
        ConfigModel conf = ConfigModel.getInstance();
        PatternList patternList = conf.getUserExcludes().getValue();
        patterns.update(true, patternList);
        patterns.setEnabled(!conf.getUserExcludes().isLocked());
    }

    private boolean isModified() {
        return patterns.isModified();
    }

    public void modifyText(ModifyEvent e) {
        // Reacts only to the pattern list; other widgets wired to this listener are ignored.
        if (e.widget == patterns) {
            layout(true, true);
            submit.setEnabled(isModified());
        }
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        if (!isModified()) {
            close();
            return;
        }

        ServiceConfig sc = new ServiceConfig();
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }

        BackupConfig bc = sc.serviceBackup.backup;
        // A locked setting is sent unchanged. Otherwise it is cleared and rebuilt from the list,
        // and a pattern that fails to compile shows error 12009 and returns before anything is
        // sent or set loading.
        if (!bc.backupPaths.userExcludes.isLocked()) {
            bc.backupPaths.userExcludes.clear();
            try {
                bc.backupPaths.userExcludes.addPatterns(patterns.getValue());
            } catch (PatternSyntaxException e) {
                List<CPErrors.Error> errors = new ArrayList<CPErrors.Error>();
                errors.add(new CPErrors.Error(12009));
                showErrors(errors);
                return;
            }
        }

        submit.setLoading();
        Services services = Services.getInstance();
        // Registered before `updateConfig` so the reply is not missed; `this` is the context that
        // the response handler compares against.
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        submit.setEnabled(isModified());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    public void handleEvent(UpdateConfigResponseMessage msg) {
        Object requestor = msg.getContext();
        // Acts only on replies to this dialog's own request: on success it applies the returned
        // config and closes, otherwise it shows the errors.
        if (requestor == this) {
            if (msg.isSuccess()) {
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                close();
            } else {
                showErrors(msg.getErrors());
            }
        }
    }

    @Override
    public void showErrors(Collection<CPErrors.Error> errors) {
        // Errors are shown by the submit form instead of `CPDialog`'s default display.
        submit.showErrors(errors);
    }

}
