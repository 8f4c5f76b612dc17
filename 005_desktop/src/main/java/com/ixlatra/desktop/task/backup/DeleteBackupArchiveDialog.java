/*
 * Asks the user how to handle a conflicting backup archive, showing its details and two radio
 * choices, and returns the chosen CopyJob.Option. createControls builds the form and registers the
 * dialog for events from both the form and the submit bar. A modify event keeps OK enabled only
 * while a choice is selected, submit stores the choice and closes the dialog, and cancel closes it
 * with the result left null. Callers read getResult after the dialog closes, and the main method
 * is a small test harness that does exactly that.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.LorbeTecDesktop;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.io.CopyJob;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.utils.Time;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DeleteBackupArchiveDialog extends CPDialog implements FormEvent.Listener {

    /**
     * The archive's properties, shown by the details portlet.
     */
    private final Properties conflictArchive;

    private CPGridFormBuilder form;
    private BackupArchiveDetailsPortlet archiveDetailsPortlet;

    private final ButtonGroup<Button, CopyJob.Option> conflictButtonGroup = new ButtonGroup<Button, CopyJob.Option>();
    private SubmitForm submit;
    /**
     * Stays null unless the user submits. A cancel therefore reads as no choice.
     */
    private CopyJob.Option result;

    public DeleteBackupArchiveDialog(Shell parent, String id, Properties conflictArchive) {
        super(parent, id);
        this.conflictArchive = conflictArchive;
    }

    @Override
    public void createControls(AppComposite view) {
        form = new CPGridFormBuilder(view);
        form.layout().spacing(15);

        // Registers the dialog for form events, so radio changes reach the ModifyEvent handler
        // that toggles OK.
        form.addListeners(this);

        Label lbl = form.createLabel("message");
        form.layout(lbl).fill(true, false);

        archiveDetailsPortlet = new BackupArchiveDetailsPortlet(view, null, false, false);
        archiveDetailsPortlet.setArchive(conflictArchive);
        form.layout(archiveDetailsPortlet).fill(true, false);

        lbl = form.createLabel("prompt");
        form.layout(lbl).fill(true, false);

        Button b = form.createRadioButton();
        b.setText(form.getString("keep"));
        // "keep" maps to renaming the original, and "delete" below maps to overwriting it.
        conflictButtonGroup.add(b, CopyJob.Option.CONFLICT_RENAME_ORIGINAL);

        b = form.createRadioButton();
        b.setText(form.getString("delete"));
        conflictButtonGroup.add(b, CopyJob.Option.CONFLICT_OVERWRITE);

        // An empty cell that grows vertically, pushing the submit bar to the bottom of the dialog.
        lbl = form.skip();
        form.layout(lbl).fill(false, true);

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).fill(true, false);
        submit.addListeners(this);
        // No radio starts selected, so OK starts disabled.
        submit.setEnabled(conflictButtonGroup.getSelection() != null);
    }

    @Override
    public Point getDefaultSize() {
        return new Point(500, 350);
    }

    public CopyJob.Option getResult() {
        return result;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Submit is enabled only while a radio is selected, so the stored result is a real option
        // here.
        result = conflictButtonGroup.getSelection();
        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        submit.setEnabled(conflictButtonGroup.getSelection() != null);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    static public void main(String[] args) {
        LorbeTecDesktop.setupTestApp();
        final AppComposite app = AppComposite.createApp();

        final Properties props = new Properties();
        props.setProperty("location", "/backups/51");
        props.setProperty("email", "test@company.example");
        props.setProperty("guid", "1234123412341234");
        props.setProperty("size", "12341234");
        // one week ago
        String dateStr = String.valueOf(Time.getNowInMillis() - Time.WEEK);
        props.setProperty("lastBackupTimestamp", dateStr);
        final BackupServerProperties conflictArchive = new BackupServerProperties(props);

        final Button b = new Button(app, SWT.BORDER);
        b.setText("Show Dialog");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                DeleteBackupArchiveDialog dlg = new DeleteBackupArchiveDialog(app.getShell(), "Backup.MoveConflict", conflictArchive);
                dlg.open();
                // Shows String.valueOf of the result, which reads "null" after a cancel.
                b.setText(String.valueOf(dlg.getResult()));
                app.layout(true, true);
            }
        });

        app.getShell().setSize(400, 300);

        app.run();
    }
}
