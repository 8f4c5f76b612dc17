/*
 * Confirms a successful attach and, when the replaced archive's details have elements, asks
 * whether to delete that original archive. In that case it shows a read-only, compact details
 * portlet with Yes and No buttons: Yes sends a delete request for those properties, and No or
 * Cancel just closes. Otherwise it shows only a message and an OK button, with no cancel button.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AttachArchiveSuccessDialog extends CPDialog implements FormEvent.Listener {

    // Attributes from creation
    private Properties originalArchiveDetails;

    // Controls we need to keep track of
    private CPGridFormBuilder form;
    private BackupArchiveDetailsPortlet archiveDetailsPortlet;
    private SubmitForm submit;

    public AttachArchiveSuccessDialog(Shell shell, Properties originalArchiveDetails) {
        super(shell, "Backup.Attach.Success", 67632);
        this.originalArchiveDetails = originalArchiveDetails;
    }

    @Override
    public void createControls(AppComposite view) {
        form = new CPGridFormBuilder(view);
        form.layout().spacing(15);
        form.addListeners(this);

        Label lbl = form.createLabel("message");
        form.layout(lbl).fill(true, false);

        // This flag decides the whole layout: the extra label and portlet, the button names and
        // the cancel mode all follow it.
        boolean previousExists = LangUtils.hasElements(this.originalArchiveDetails);
        if (previousExists) {
            lbl = form.createLabel("previousExists");
            form.layout(lbl).fill(true, false);

            // Not editable and compact, so the location appears as a file link and there are no
            // owner or computer rows.
            this.archiveDetailsPortlet = new BackupArchiveDetailsPortlet(view, this.getId(), false, true);
            this.archiveDetailsPortlet.setArchive(this.originalArchiveDetails);
            form.layout(this.archiveDetailsPortlet).fill(true, false);
            this.archiveDetailsPortlet.addFormListeners(this);
        }

        // A skipped cell that fills vertically and takes up the spare height above the buttons.
        lbl = form.skip();
        form.layout(lbl).fill(false, true);

        String okButtonName = previousExists ? "button.yes" : "button.ok";
        // NONE leaves out the cancel button when there is nothing to delete.
        SubmitForm.CancelMode mode = previousExists ? SubmitForm.CancelMode.CANCEL : SubmitForm.CancelMode.NONE;
        this.submit = new SubmitForm(view, okButtonName, mode);
        if (previousExists) {
            this.submit.setCancelButtonName("button.no");
        }
        form.layout(submit).fill(true, false);
        this.submit.addListeners(this);
    }

    /* (non-Javadoc)
     * @see com.renrilin.swt.layout.FormEvent.Listener#handleEvent(com.renrilin.swt.layout.FormEvent.SubmitEvent)
     */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Uses the same test as createControls, so a delete is sent only when the Yes button was
        // offered.
        if (LangUtils.hasElements(this.originalArchiveDetails)) {
            Services.getInstance().sendDeleteArchiveRequest(this.originalArchiveDetails);
        }
        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Nothing to do here
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        this.close();
    }

}
