/*
 * Shows one target computer's destination details in a bordered group: last backup status, space
 * offered, space used, and, for non-child computers, its address and connection status. It
 * observes both the ComputerModel and that computer's target BackupStatsModel and rewrites its
 * texts on each notification and on periodic UI refreshes. The remove button asks for
 * confirmation, then saves a clone with target cleared. Replies come back through responseProxy
 * and update the submit form the owning tab shares with it. Dispose listeners detach both
 * observers and reset that shared form.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ConnectionStatus;
import com.ixlatra.desktop.components.SpaceUsed;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class DestinationsBackupPortlet extends StyleableGroup implements IModelObserver {
    private final static Logger log = Logger.getLogger(DestinationsBackupPortlet.class.getName());
    /**
     * Used as the context of this portlet's save requests; receiveMessage recognises its own
     * replies by identity with this proxy.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    private final ComputerModel computer;
    private final BackupStatsModel backupStats;

    private final CPMigFormBuilder form;
    private final Text backupStatus;
    private final Text spaceGiven;
    private final SpaceUsed spaceUsed;
    private final Text address;
    private final ConnectionStatus connectionStatus;
    private final Button removeDestinationButton;
    private final SubmitForm submitForm;

    public DestinationsBackupPortlet(AppComposite parent, ComputerModel computer, SubmitForm submitForm) {
        super(parent, "Destinations.BackupPortlet", SWT.NONE);
        final DestinationsBackupPortlet self = this;
        this.computer = computer;
        // The stats model is looked up once by guid and stays fixed for the portlet's lifetime.
        this.backupStats = BackupStatsCollection.getInstance().getTargetBackupStats(this.computer.getGuid());


        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setFillColor(CPColor._CommonColor.WHITE);

        this.form = new CPMigFormBuilder(this);

        form.createLabel("lastBackupLabel");
        this.backupStatus = form.createTextInputReadOnly();

        form.createLabel("spaceGiven");
        this.spaceGiven = form.createTextInputReadOnly();

        form.createLabel("spaceUsedLabel");
        this.spaceUsed = new SpaceUsed(form.getComposite(), computer, true);

        // Child computers get no address or connection rows; those fields stay null, and later
        // code checks for that.
        if (!computer.isChild()) {
            form.createLabel("address");
            this.address = form.createTextInputReadOnly();
        } else {
            this.address = null;
        }

        if (!computer.isChild()) {
            form.createLabel("connection.status");
            this.connectionStatus = new ConnectionStatus(form.getComposite(), computer);
        } else {
            this.connectionStatus = null;
        }

        this.removeDestinationButton = form.createButton("removeBackupDestinationButton");
        removeDestinationButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickRemoveDestinationButton();
            }
        });

        this.submitForm = submitForm;

        // The fields are filled directly once before observers are registered, so the widgets show
        // data immediately.
        handleModelUpdate(this.computer);
        handleModelUpdate(this.backupStats);

        // "%<s" reuses the previous argument, so this yields "3 15 15 15".
        final String margins = String.format("3 %s %<s %<s", "15");
        if (!computer.isChild()) {
            // Non-child layout uses six rows: five same-height data rows in group SG1 and the
            // button row in SG2. The child variant drops the address and connection rows, leaving
            // four.
            form.layout().set(CPMigLayout.createForm().rowContraints("[sg SG1][sg SG1][sg SG1][sg SG1][sg SG1][sg SG2]").spacing(CPMigLayout.SPACING_BUTTONS).margins(margins)).fill(true, true);
        } else {
            form.layout().set(CPMigLayout.createForm().rowContraints("[sg SG1][sg SG1][sg SG1][sg SG2]").spacing(CPMigLayout.SPACING_BUTTONS).margins(margins)).fill(true, true);
        }
        form.layout(backupStatus).clear().growx();
        form.layout(spaceGiven).clear().growx();
        if (address != null) {
            form.layout(address).clear().growx();
        }
        form.layout(spaceUsed).set("w 325!");
        if (connectionStatus != null) {
            form.layout(connectionStatus).set("w 325!");
        }
        // skip() leaves the label column empty, so the button lines up under the value column.
        form.layout(removeDestinationButton).clear().indent(0, 9).skip();

        layout(true, true);

        this.computer.addObserver(this);
        this.backupStats.addObserver(this);

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                self.computer.removeObserver(self);
                self.backupStats.removeObserver(self);
            }
        });

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Reset the shared submit form
                if (self.submitForm != null) {
                    self.submitForm.reset();
                }
            }
        });

        // handleEvent(UIRefreshEvent) recomputes the relative last-backup text, which would
        // otherwise change only on model updates.
        scheduleRefresh(60000);
    }

    public ComputerModel getComputer() {
        return this.computer;
    }

    /**
     * Chosen text in priority order: in progress; then "ago" when the computer is a target, stats
     * are non-empty and the timestamp is positive; otherwise the pending text. For a timestamp
     * 600000 ms old, the difference 600000 is formatted by getElapsedTimeString.
     */
    private void refreshStatus() {
        if (this.computer == null) {
            return;
        }
        String backupStatusText = this.form.getString("status.lastBackup.pending");
        if (this.backupStats != null) {
            if (this.backupStats.isBackingUp()) {
                backupStatusText = this.form.getString("status.lastBackup.inprogress");
            } else if (this.computer.isTarget() && !this.backupStats.isEmpty() && this.backupStats.getLastBackupTimestamp() > 0) {
                final long lastBackupTimeDiff = Time.getNowInMillis() - this.backupStats.getLastBackupTimestamp();
                final String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
                backupStatusText = this.form.getString("ago", new Object[] { duration });
            }
        }
        SWTUtil.setText(this.backupStatus, backupStatusText);
    }

    public void handleEvent(AppComposite.UIRefreshEvent event) {
        refreshStatus();
        layout(true, true);
    }

    // MODEL OBSERVERS

    public void handleModelUpdate(BackupStatsModel stats) {
        // A notification from any other stats model unsubscribes this portlet from it and is
        // otherwise ignored.
        if (stats != this.backupStats) {
            stats.removeObserver(this);
            return;
        }
        // For a non-target computer the existing text is left as it is.
        if (!this.computer.isTarget()) {
            return;
        }
        refreshStatus();
        layout(true, true);
    }

    public void handleModelUpdate(ComputerModel computer) {
        if (computer != this.computer) {
            computer.removeObserver(this);
            return;
        }
        if (!this.computer.isTarget()) {
            return;
        }
        String title = getString("title", new Object[] { this.computer.getDisplayName() });
        setTitle(title);
        if (address != null) {
            String internal = this.computer.getFullAddress();
            String external = this.computer.getPublicFullAddress();
            String addressValue = internal;
            // The internal address is shown alone unless a public address has a value, in which
            // case both go through the addressValue format.
            if (LangUtils.hasValue(external)) {
                addressValue = getString("addressValue", new Object[] { internal, external });
            }
            SWTUtil.setText(address, addressValue);
        }
        if (this.spaceGiven != null) {
            long offeredBytesOnTarget = this.computer.getOfferedBytesOnTarget();
            String offeredBytesValue = Formatter.getFileSizeString(offeredBytesOnTarget);
            // A negative offered size replaces the formatted bytes: the unlimited text for isCpc
            // computers, the automatic text for the rest.
            if (offeredBytesOnTarget < 0) {
                if (computer.isCpc()) {
                    offeredBytesValue = form.getString("spaceGiven.unlimited");
                } else {
                    offeredBytesValue = form.getString("spaceGiven.automatic");
                }
            }
            SWTUtil.setText(this.spaceGiven, offeredBytesValue);
        }

        refreshStatus();
        layout(true, true);
    }

    // PROTECTED

    protected void clickRemoveDestinationButton() {
        if (this.computer == null) {
            return;
        }
        log.info("User clicked 'Remove Backup Destination' for guid=" + this.computer.getGuid());

        String title = this.form.getString("warning.message.title");
        String msg = this.form.getString("warning.stopUsingMessage");

        final CPMessageBox mb = new CPMessageBox(getShell());
        mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
        mb.open();
        MessageBox.ButtonId result = mb.getResult();

        // Only OK sends a request; cancelling changes nothing.
        if (result == MessageBox.ButtonId.OK) {
            Computer copy = (Computer) this.computer.getComputerObject().clone();
            // Once the model reports isTarget false, the tab's updateBottom disposes this portlet
            // and shows the help composite instead.
            copy.setTarget(false);
            if (this.submitForm != null) {
                this.submitForm.setLoading();
            }
            Services.getInstance().saveDestination(copy.getGuid(), copy, null, this.responseProxy);
        }
    }

    // REMOVE TARGET

    public void receiveMessage(SaveDestinationResponseMessage msg) {
        Object requestor = msg.getContext();
        // Only replies to this portlet's requests (their context is its proxy) are handled.
        if (requestor == this.responseProxy) {
            // The shared form is touched only when one was passed in; the reply is otherwise
            // consumed silently.
            if (this.submitForm != null) {
                if (msg.isSuccess()) {
                    this.submitForm.reset();
                } else {
                    this.submitForm.showErrors(msg.getErrors());
                }
            }
        }
    }
}
