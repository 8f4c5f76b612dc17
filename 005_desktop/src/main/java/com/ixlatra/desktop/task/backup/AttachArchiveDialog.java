/*
 * Lets the user pick an existing backup archive and attach it, through a dialog whose embedded
 * details portlet shows the chosen archive. Choosing a location sends a find request, and a
 * successful FindArchiveResponseMessage stores the archive properties in the archive field, which
 * enables the OK button. Submitting sends an attach request with those properties and the child
 * guid. Both replies come back through responseProxy to the matching receiveMessage overload. A
 * successful attach opens the success dialog, optionally runs ShowBackupAction, and closes.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.Properties;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AttachArchiveDialog extends CPDialog implements FormEvent.Listener {

    // Attributes from creation
    private Properties archive;
    /**
     * Set from the constructor; when true, a successful attach also runs ShowBackupAction before
     * the dialog closes.
     */
    private final boolean showBackupOnSuccess;
    private final Long childGuid;

    // Controls we need to keep track of
    private CPGridFormBuilder form;
    private BackupArchiveDetailsPortlet archiveDetailsPortlet;
    private SubmitForm submit;

    /**
     * Receives the find and attach replies for this dialog; it is built with Display.getCurrent(),
     * the display of the thread that constructs the dialog.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());
    /**
     * Makes the shell-activation handler do its browse or prefill only on the first activation,
     * not each time the shell regains focus.
     */
    private boolean firstBrowse = false;

    /**
     * archiveDetails may be null or have no elements, in which case the first activation opens the
     * browse prompt instead of showing a preset archive.
     */
    public AttachArchiveDialog(Shell shell, Properties archiveDetails, boolean showBackupOnComplete, Long childGuid) {
        super(shell, "Backup.Attach", 67632);
        this.archive = archiveDetails;
        this.showBackupOnSuccess = showBackupOnComplete;
        this.childGuid = childGuid;
    }

    @Override
    public void createControls(AppComposite view) {
        // Captured so the anonymous ShellAdapter below can reach this dialog's fields.
        final AttachArchiveDialog self = this;

        form = new CPGridFormBuilder(view);
        form.layout().spacing(15).columns(2);
        form.addListeners(this);

        Label lbl = form.createLabel("message");
        form.layout(lbl).fill(true, false).span(2);

        // Editable (true) and not compact (false), so the portlet shows a location chooser along
        // with the owner and computer rows.
        this.archiveDetailsPortlet = new BackupArchiveDetailsPortlet(view, this.getId(), true, false);
        form.layout(this.archiveDetailsPortlet).fill(true, false).span(2);
        // Location changes made in the portlet arrive at handleEvent(ModifyEvent).
        this.archiveDetailsPortlet.addFormListeners(this);

        lbl = form.skip();
        form.layout(lbl).span(2).fill(false, true);

        this.submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).fill(true, false);
        this.submit.addListeners(this);

        // Deferred to shell activation so the browse prompt or the prefilled archive appears once
        // the shell is showing.
        getShell().addShellListener(new ShellAdapter() {
            @Override
            public void shellActivated(ShellEvent event) {
                if (!self.firstBrowse) {
                    self.firstBrowse = true;
                    if (!LangUtils.hasElements(self.archive)) {
                        self.archiveDetailsPortlet.browse();
                    } else {
                        self.archiveDetailsPortlet.setArchive(self.archive);
                        self.submit.reset();
                        layout(true, true);
                    }
                }
            }
        });

        // Sets the OK button's initial state; it stays disabled while archive is still null.
        modified();
    }

    @Override
    public Point getDefaultSize() {
        // Linux gets a height of 300 and other systems 275; the width is 550 in both cases.
        int y = !(SystemProperties.isOs(Os.Linux)) ? 275 : 300;
        return new Point(550, y);
    }

    /* (non-Javadoc)
     * @see com.renrilin.swt.layout.FormEvent.Listener#handleEvent(com.renrilin.swt.layout.FormEvent.SubmitEvent)
     */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        submit();
    }

    private void submit() {
        // modified() already keeps OK disabled while archive is null; this check returns without
        // sending anything if a submit still gets here.
        if (archive == null) {
            assert false : "Must have import details before we can submit.";
            return;
        }

        // Keeps the button in its loading state until the attach reply arrives.
        submit.setLoading();
        Services.getInstance().sendAttachArchiveRequest(archive, childGuid, responseProxy);
    }

    public void receiveMessage(AttachArchiveResponseMessage msg) {
        // Returns at once if the shell was disposed while the request was pending, so no widget is
        // touched after disposal.
        if (getShell().isDisposed()) {
            return;
        }
        if (msg.isSuccess()) {
            // Passes the original archive's details so the success dialog can offer to delete that
            // archive.
            AttachArchiveSuccessDialog dlg = new AttachArchiveSuccessDialog(getShell(), msg.getOriginalArchive());
            dlg.open();

            if (showBackupOnSuccess) {
                ActionManager.run(new ShowBackupAction());
            }
            close();
        } else {
            // On failure the dialog stays open with the errors shown, and modified() re-enables OK
            // if an archive is still set.
            submit.showErrors(msg.getErrors());
            modified();
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Check to see if the user actually selected a different file. If they did, attempt to read it.
        String prevLocation = null;
        // Compares the parent folder of the current archive's location with the portlet's
        // selection; a find request is sent only when they differ, e.g. an archive at /backups/51
        // has parent /backups, and selecting /backups again sends nothing. With no archive,
        // prevLocation stays null.
        if (this.archive != null) {
            BackupServerProperties serverProps = new BackupServerProperties(this.archive);
            prevLocation = new File(serverProps.getLocation()).getParent();
        }
        String selectedLocation = this.archiveDetailsPortlet.getArchiveLocaiton();
        if (!LangUtils.equals(prevLocation, selectedLocation)) {
            submit.setLoading();
            Services.getInstance().sendFindArchiveRequest(selectedLocation, responseProxy);
        }
        modified();
    }

    /**
     * OK is enabled exactly when archive is non-null.
     */
    private void modified() {
        this.submit.setEnabled(this.archive != null);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        this.close();
    }

    public void receiveMessage(FindArchiveResponseMessage msg) {
        if (getShell().isDisposed()) {
            return;
        }
        // On success the found archive replaces the current one and is shown in the portlet; on
        // failure the earlier archive is kept and the errors are shown.
        if (msg.isSuccess()) {
            this.archive = msg.getArchive();
            archiveDetailsPortlet.setArchive(this.archive);
            submit.reset();
            layout(true, true);
        } else {
            submit.showErrors(msg.getErrors());
        }
        modified();
    }
}
