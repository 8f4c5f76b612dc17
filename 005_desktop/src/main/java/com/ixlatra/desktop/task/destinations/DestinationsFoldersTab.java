/*
 * Shows child computers as folder destinations, with a help panel whose select button lets the
 * user pick a remote directory and create a folder archive there. clickAttach sends the chosen
 * path to sendCreateFolder. The CreateFolderArchiveResponseMessage handler then selects the new
 * computer by guid, runs AttachArchiveAction with the returned archive properties, or shows the
 * errors. For the selected child, the top-right form shows its name, a BackupSourceLocation built
 * from the configured manifest path plus the local computer's guid, and a delete button. Delete
 * and save replies come back through responseProxy as SaveDestinationResponseMessage, which resets
 * the form or shows errors.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.components.BackupSourceLocation;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Displays a list of attached folder destinations and optionally shows a basic help/wizard.
 * <br>
 */
public class DestinationsFoldersTab extends AbstractDestinationsTab {

    private static final Logger log = Logger.getLogger(DestinationsFoldersTab.class.getName());

    // help
    private Button attachButton;
    /**
     * Built only in createHelpComposite, so handleComputerSelected checks it for null and
     * disposal.
     */
    private Button startBackupButton;

    //
    // Top Right
    //
    private CPGridFormBuilder computerForm;
    private Label nameLabel;
    private ModelFormFieldText<ComputerModel> name;
    /**
     * Shows where this local computer's backup lives inside the selected folder destination;
     * revertLocation refreshes it.
     */
    private BackupSourceLocation location;
    private Button deleteComputerButton;

    public DestinationsFoldersTab(Composite parent) {
        super(parent, "Destinations.Folder");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                // Only child computers are listed; DestinationsComputersTab shows own computers
                // that are not children.
                return (c.isChild());
            }
        };
    }

    //
    // Bottom help composite
    //

    @Override
    public AppComposite createHelpComposite(ComputerModel lComputer) {
        // Lets the anonymous listeners call the tab's methods, because inside an adapter `this` is
        // the adapter.
        final DestinationsFoldersTab self = this;
        AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);

        // Step Form
        CPGridFormBuilder lForm = new CPGridFormBuilder(help);

        // Title label
        Label lbl = lForm.createLabel("helpTitle");
        lForm.layout(lbl).fill(true, false).span(3);
        lbl.setFont(CPFont.TASK_TAB);
        // The title is blue for a pro client and green otherwise.
        lbl.setForeground(AppModel.getInstance().isProClient() ? CPColor.LORBETEC_LOGIN_TITLE_BLUE : CPColor.LORBETEC_LOGIN_TITLE_GREEN);

        // First step
        lbl = lForm.createLabel("Global.list.one");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);

        lbl = lForm.createLabel("helpStep1");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);

        // Step one puts its action on the same row: this button opens the remote directory chooser
        // through clickAttach.
        attachButton = lForm.createButton("button.select");
        attachButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickAttach();
            }

        });

        // Step two
        lbl = lForm.createLabel("Global.list.two");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);

        lbl = lForm.createLabel("helpStep2");
        lForm.layout(lbl).fill(true, false).span(2);

        // Step three
        lbl = lForm.createLabel("Global.list.three");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);

        lbl = lForm.createLabel("helpStep3");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);

        // Start backup button
        startBackupButton = lForm.createButton("button.startBackup");
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickStartBackup();
            }
        });

        // Form layout, 3 columns with compact (label/input on same line)
        lForm.layout().compact().columns(3).spacing(4, 8);

        layout(true, true);
        return help;
    }

    //
    // Action handlers
    //

    /**
     * Browse/Select for the Remote (on destination CP computer) folder to be used for attaching an archive 
     */
    protected void clickAttach() {
        // The dialog takes its strings from the tab id plus ".browse"; the third argument is
        // passed as null.
        RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(getShell(), getId() + ".browse", null);

        dialog.open();

        final String selectedDirectory = dialog.getResult();

        // A null result means no directory was chosen, and nothing is sent.
        if (selectedDirectory != null) {
            submitForm.setLoading();
            // The form stays loading until the CreateFolderArchiveResponseMessage reaches
            // receiveMessage, which resets it or shows errors.
            Services.getInstance().sendCreateFolder(selectedDirectory, responseProxy);
        }
    }

    //
    // Top right
    //

    /**
     * Create the form fields on the top right of the screen. These are based on selected computer.
     */
    @Override
    protected void createTopRight(AppComposite composite) {
        final DestinationsFoldersTab self = this;

        // Top Right Composite
        computerForm = new CPGridFormBuilder(composite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        computerForm.addListeners(new FormEvent.Listener[] { this });
        // Name
        nameLabel = computerForm.createLabel("Global.nameLabel");
        Text nameText = computerForm.createTextInput(200);
        // Typing in the name field is capped at 30 characters.
        new TextFilter(nameText).setMaxChars(30);
        // Created without a model; updateTopRight binds it to the selection, and its text comes
        // from the display name.
        name = new ModelFormFieldText<ComputerModel>(null, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };

        // Computer Location
        location = new BackupSourceLocation(composite);

        // Delete Button
        deleteComputerButton = computerForm.createButton("deleteComputer");
        deleteComputerButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickDeleteComputer();
            }
        });

        layoutTopRightControls();
    }

    private void layoutTopRightControls() {
        // Global Form
        computerForm.layout().compact().columns(2).spacing(4).margin(15, 20, 0, 0);

        // Name
        computerForm.layout(nameLabel).align(SWT.LEFT, SWT.CENTER);
        computerForm.layout(name.getControl()).fill(true, false);
        // Computer Location
        computerForm.layout(location).fill(true, false).span(2);
        // Delete Button
        computerForm.layout(deleteComputerButton).span(2).align(SWT.RIGHT, SWT.DEFAULT);
        layout(true, true);
    }

    /**
     * Update the top right controls with the currently selected computer info.
     */
    @Override
    protected void updateTopRight(ComputerModel lComputer) {
        name.setModel(lComputer);

        // The location needs both this computer's guid and the destination's guid; when nothing is
        // selected it is left unchanged and only hidden below.
        if (lComputer != null) {
            long myGuid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
            location.setBackupComputers(myGuid, lComputer.getGuid());
        }

        // Reloads the name and location from the new selection, which drops any unsaved edits.
        revert();

        nameLabel.setVisible(lComputer != null);
        ((Text) name.getControl()).setVisible(lComputer != null);

        location.setVisible(lComputer != null);

        deleteComputerButton.setVisible(lComputer != null);

        layoutTopRightControls();
    }

    //
    // Overrides to receive changes from elsewhere
    //

    /**
     * Handle the response to creating a folder archive.
     */
    public void receiveMessage(CreateFolderArchiveResponseMessage msg) {
        // On success the loading state is cleared. A returned guid selects the new destination.
        // Otherwise, non-empty archive properties start AttachArchiveAction to attach the existing
        // archive(s). If neither is present, nothing more happens.
        if (msg.isSuccess()) {
            submitForm.reset();
            if (msg.getGuid() != null) {
                selectComputer(msg.getGuid());
            } else if (LangUtils.hasElements(msg.getArchiveProperties())) {
                ActionManager.run(new AttachArchiveAction(msg.getArchiveProperties(), null));
            }

        } else {
            // Display the service error messages
            submitForm.showErrors(msg.getErrors());
        }

    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);

        // Unlike the computers tab, any selected child enables backup; only a null selection
        // disables it.
        if (startBackupButton != null && !startBackupButton.isDisposed())
            startBackupButton.setEnabled(lComputer != null);
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        super.handleModelUpdate(model);
        name.update(false);
    }

    /**
     * A config change can alter the manifest path, so the location display is rebuilt.
     */
    @Override
    public void handleModelUpdate(ConfigModel model) {
        super.handleModelUpdate(model);

        revertLocation();
    }

    @Override
    protected boolean isModified() {
        // Returns false if createTopRight has not yet built the name field; location changes are
        // not counted as edits.
        boolean nameChanged = name != null ? name.isModified() : false;
        return nameChanged;
    }

    @Override
    protected void save(Computer c) {
        // Only the name is written into the Computer being saved.
        c.setName(name.getValue());
    }

    @Override
    protected void revert() {
        // Resets the name from the model, then recomputes the location.
        name.update(true);

        revertLocation();
    }

    /**
     * Sets the location to the manifest folder for the selection plus this computer's guid, and
     * clears it when there is no selection or no manifest path. For example, a manifest path "/m"
     * and a local guid of 42 give new File("/m/42").getAbsolutePath(), which is "/m/42"; a
     * relative path would resolve against the working directory.
     */
    private void revertLocation() {
        boolean locationSet = false;
        ComputerModel selected = getSelected();
        if (selected != null) {
            String manifestPath = ConfigModel.getInstance().getManifestPath(selected);
            if (LangUtils.hasValue(manifestPath)) {
                long myGuid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
                String file = new File(manifestPath + "/" + myGuid).getAbsolutePath();
                location.setFile(file);
                locationSet = true;
            }
        }
        if (!locationSet) {
            location.setFile(null);
        }
    }

    @Override
    protected void validate(Set<CPErrors.Error> errors) {
        // An empty name adds error 3006 with no message arguments.
        if (name.isEmpty()) {
            errors.add(new CPErrors.Error(3006, new String[0]));
        }
    }

    /**
     * Remove the computer.
     */
    protected void clickDeleteComputer() {
        // Assumes a selection, since the delete button is shown only while one exists.
        ComputerModel cm = getSelected();
        log.info("User clicked 'Delete' for guid=" + cm.getGuid());
        String title = getString("warning.message.title");
        String msg = getString("removeMessage");
        CPMessageBox messageBox = new CPMessageBox(getShell());
        messageBox.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
        messageBox.open();
        MessageBox.ButtonId result = messageBox.getResult();

        if (result == MessageBox.ButtonId.OK) {
            // The deleted flag is set on the clone rather than on the object held by the model.
            Computer c = (Computer) cm.getComputerObject().clone();
            c.setDeleted(true);
            submitForm.setLoading();
            // Unlike the computers tab, the reply is routed through responseProxy and handled by
            // receiveMessage(SaveDestinationResponseMessage).
            Services.getInstance().saveDestination(c.getGuid(), c, null, responseProxy);
        }
    }

    /**
     * Ends the loading state set by clickDeleteComputer, or shows the service's errors on the
     * form.
     */
    public void receiveMessage(SaveDestinationResponseMessage msg) {
        if (msg.isSuccess()) {
            submitForm.reset();
        } else {
            submitForm.showErrors(msg.getErrors());
        }
    }

}
