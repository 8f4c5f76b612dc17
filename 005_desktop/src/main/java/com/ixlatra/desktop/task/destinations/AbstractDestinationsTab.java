/*
 * Builds a destinations settings tab. A filtered computer list sits on the left and a
 * subclass-built area on the right. Below them is a bottom area that shows a backup portlet when
 * the selected computer is a target and a help composite otherwise, followed by a save/undo submit
 * row. Selecting a computer moves model observation to it, refreshes the right and bottom areas,
 * reverts pending edits and relays out. Subclasses plug editing in through isModified, validate,
 * revert and save(Computer). Saving sends a clone of the computer to the service with this tab as
 * the reply context. The constructor registers with ConfigModel and Services, and a dispose
 * listener removes those registrations.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractDestinationsTab extends AppComposite implements IModelObserver,
        ComputerList.SelectionListener, IDestinationsTab, FormEvent.Listener {
    private final static Logger log = Logger.getLogger(AbstractDestinationsTab.class.getName());
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    /**
     * Currently selected computer model, which this tab observes; null when nothing is selected.
     * It is kept in step with the list's selection only through handleComputerSelected.
     */
    private ComputerModel computer;
    private final CPGridFormBuilder form;
    private final MigFormBuilder listForm;
    private final ComputerList computers;
    protected final AppComposite topRight;
    protected final AppComposite bottom;
    private AppComposite helpPortlet;
    private DestinationsBackupPortlet backupPortlet;
    private final Label verticalSpacing;
    protected final SubmitForm submitForm;

    public AbstractDestinationsTab(Composite parent, String id) {
        super(parent, id, SWT.NONE);
        final AbstractDestinationsTab self = this;

        // Children are added to this grid in creation order (list form, topRight, bottom, spacer
        // label, submit row), and layoutControls places each one by reference.
        this.form = new CPGridFormBuilder(this);
        this.form.layout().spacing(0);
        if (SystemProperties.isOs(Os.Macintosh)) {
            setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        this.listForm = new CPMigFormBuilder(form.createChild());
        if (SystemProperties.isOs(Os.Macintosh)) {
            listForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        Label listTitle = listForm.createLabel("listTitle");
        if (SystemProperties.isOs(Os.Macintosh)) {
            listTitle.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        this.computers = new ComputerList(listForm.getComposite());
        // The filter is installed before the initial model update at the end of the constructor,
        // so the first fill of the list is already filtered.
        computers.setFilter(getComputerListFilter());
        computers.addSelectionListener(this);

        topRight = form.createChild();
        topRight.setLayout(new FillLayout());
        if (SystemProperties.isOs(Os.Macintosh)) {
            topRight.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        // This hook runs inside the superclass constructor, so field initializers of the subclass
        // have not run yet when it executes.
        createTopRight(topRight);

        bottom = form.createChild();
        bottom.setLayout(new FillLayout());
        if (SystemProperties.isOs(Os.Macintosh)) {
            bottom.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        verticalSpacing = form.createLabel();

        // Cancel from this row arrives as a CancelEvent and is routed to _revert.
        submitForm = form.createSubmitRow("button.save", SubmitForm.CancelMode.UNDO);
        submitForm.addListeners(this);

        ConfigModel.getInstance().addObserver(this);

        Services.getInstance().addListener(getListener(), IEvent.class);

        // Unregisters from both singletons and the selected computer model so that events stop
        // reaching a disposed tab.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services.getInstance().removeListener(self.getListener());
                ConfigModel.getInstance().removeObserver(self);
                if (self.computer != null) {
                    self.computer.removeObserver(self);
                }
            }
        });

        // Runs after every field is assigned, so any selection callback this triggers finds
        // topRight, bottom and submitForm in place.
        computers.handleModelUpdate(ComputerListModel.getInstance()); // kick things off
    }

    protected abstract void createTopRight(AppComposite container);

    protected abstract ComputerList.IComputerListFilter getComputerListFilter();

    public boolean hasComputer(long guid) {
        return this.computers.hasComputer(guid);
    }

    public void layoutControls() {

        // Two columns: the list form and everything to the right of it.

        this.form.layout().columns(2).margin(15, CPLayout.MARGIN_TOP_TABS, 15, 10);
        // The list sits top-left; topRight is right-aligned and stretches horizontally; bottom
        // spans both columns with a 15-pixel top indent.
        this.form.layout(listForm).align(SWT.LEFT, SWT.TOP);
        this.form.layout(topRight).align(SWT.RIGHT, SWT.TOP).fill(true, false);
        this.form.layout(bottom).span(2).indent(0, 15).fill(true, false);

        this.listForm.layout().set(CPMigLayout.createFreeForm().wrap("1").compact().spacing("8")).fill(true, true).margin("0", "0", "10", "0");
        // The "!" suffix fixes the list at exactly 200 by 85.
        this.listForm.layout(computers).size("200!", "85!");

        // The empty label fills leftover vertical space, which pushes the submit row to the bottom
        // of the tab.
        this.form.layout(verticalSpacing).span(2).fill(false, true);
        this.form.layout(submitForm).span(2).fill(true, false);

        layout(true, true);
        layout(true, true);
        redraw();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            layoutControls();
        }
    }

    protected ComputerModel getSelected() {
        return this.computer;
    }

    protected void clickStartBackup() {
        // This reads the list's selection rather than the field, and the code has no null check,
        // so a computer must be selected before this is called.
        ComputerModel selected = this.computers.getSelected();
        log.info("User clicked 'Start Backup' for guid=" + selected.getGuid());

        Computer copy = (Computer) selected.getComputerObject().clone();
        // Only the clone is marked as a target; the live model changes only after the service
        // applies the save.
        copy.setTarget(true);

        submitForm.setLoading();
        Services.getInstance().saveDestination(copy.getGuid(), copy, null, this);
    }

    /**
     * Replies are matched by context identity. Only requests sent with this tab as context are
     * handled here; the portlet's requests carry its proxy and are ignored.
     */
    public void handleEvent(SaveDestinationResponseMessage msg) {
        Object requestor = msg.getContext();
        if (requestor == this) {
            if (msg.isSuccess()) {
                submitForm.reset();
            } else {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }

    // COMPUTER SELECTED

    @Override
    public void handleComputerSelected(ComputerModel computer) {
        if (computer != null) {
            log.info(getClass().getSimpleName() + ": User selected computer, guid=" + computer.getGuid());
        } else {
            log.info(getClass().getSimpleName() + ": User deselected computer.");
        }

        // Clear interest in previous computer model
        if (this.computer != null) {
            // The observer is detached before the field is replaced; otherwise the old model would
            // keep driving updateBottom for a computer that is no longer shown.
            this.computer.removeObserver(this);
        }

        // Update current computer model
        this.computer = computer;

        // Indicate interest in this new computer model
        if (this.computer != null) {
            this.computer.addObserver(this);
        }

        updateTopRight(computer);
        updateBottom();

        // The revert runs after the field and the panels are updated, so Save enablement is
        // computed against the newly selected computer.
        _revert();
        layoutControls();
    }

    protected abstract void updateTopRight(ComputerModel computer);

    /**
     * A target keeps one backup portlet per guid. For example, reselecting target A keeps A's
     * portlet, while selecting target B disposes A's portlet and builds one for B. A non-target or
     * a null selection disposes both widgets and then builds a new help composite.
     */
    private void updateBottom() {
        boolean showBackupPortlet = this.computer != null && this.computer.isTarget();
        if (showBackupPortlet) {
            if (this.helpPortlet != null) {
                this.helpPortlet.dispose();
                this.helpPortlet = null;
            }
            if (this.backupPortlet != null && this.backupPortlet.getComputer().getGuid() != this.computer.getGuid()) {
                this.backupPortlet.dispose();
                this.backupPortlet = null;
            }
            if (this.backupPortlet == null) {
                this.backupPortlet = new DestinationsBackupPortlet(bottom, this.computer, submitForm);
            }
        } else {
            if (this.backupPortlet != null) {
                this.backupPortlet.dispose();
                this.backupPortlet = null;
            }
            if (this.helpPortlet != null) {
                this.helpPortlet.dispose();
                this.helpPortlet = null;
            }
            // Receives null when nothing is selected. Because it is recreated on every call, each
            // model update of a non-target computer rebuilds the help composite.
            this.helpPortlet = createHelpComposite(this.computer);
        }

    }

    public abstract AppComposite createHelpComposite(ComputerModel computer);

    // MODEL LISTENERS

    public void handleModelUpdate(ComputerModel computer) {
        // Triggered by the observed selected model; a change in isTarget swaps the bottom area
        // between portlet and help.
        updateBottom();
    }

    public void handleModelUpdate(ConfigModel model) {
    }

    // PUBLIC

    public void selectComputer(long guid) {
        _revert();
        this.computers.selectComputer(guid);
    }

    // FORM LISTENERS

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        save();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Save is enabled only while the subclass reports changes, and the form's previous status
        // is reset on each edit.
        submitForm.setEnabled(isModified());
        submitForm.reset();
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        _revert();
    }

    protected void save() {
        // Like clickStartBackup, this assumes the list has a selection.
        ComputerModel selected = this.computers.getSelected();

        // Validate
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        validate(errors);
        // Any validation error stops the save before anything is cloned or sent.
        if (errors.size() > 0) {
            submitForm.showErrors(errors);
            return;
        }

        // Copy and save
        Computer copy = (Computer) selected.getComputerObject().clone();
        save(copy);
        submitForm.setLoading();
        Services.getInstance().saveDestination(copy.getGuid(), copy, null, this);
    }

    protected void _revert() {
        submitForm.reset();
        // revert any changes
        revert();
        // With no selection, Save is forced off regardless of isModified.
        if (this.computers.getSelected() != null) {
            submitForm.setEnabled(isModified());
        } else {
            submitForm.setEnabled(false);
        }
    }

    /**
     * These defaults make the base tab inert: nothing is ever modified, so Save stays disabled and
     * hide never warns.
     */
    protected boolean isModified() {
        return false;
    }

    protected void validate(Set<CPErrors.Error> errors) {
    }

    protected void revert() {
    }

    protected void save(Computer computerCopy) {
    }

    // checks for unfinished editing before moving to a new tab
    @Override
    public boolean hide() {
        // This is a two-step guard. The first hide with unsaved changes shows the warning and
        // refuses; a second hide while the warning is showing discards the changes and allows the
        // switch.
        if (isModified()) {
            if (!submitForm.isWarning()) {
                submitForm.showWarning("save.warning");
                return false;
            } else {
                _revert(); // revert changes before the tab changes
            }
        }
        return true;
    }
}
