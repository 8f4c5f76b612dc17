/*
 * Shows the user's own destination computers that are not child computers, with a three-step help
 * panel and an edit form for the selected computer. Selecting a computer calls updateTopRight,
 * which binds the name field to that model and shows or hides the name and delete controls. The
 * isModified, validate, save and revert overrides act only on the name field. Deleting asks for
 * confirmation, then sends a copy of the computer flagged as deleted to saveDestination, with this
 * tab as the response handler.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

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
 * Displays a list of attached destination computers and optionally shows a basic help/wizard.
 * <br>
 */
public class DestinationsComputersTab extends AbstractDestinationsTab {

    private static final Logger log = Logger.getLogger(DestinationsComputersTab.class.getName());

    /**
     * Built only inside createHelpComposite, so it is null until the help panel exists and may be
     * disposed later; handleComputerSelected checks both cases.
     */
    private Button startBackupButton;

    //
    // Top Right
    //

    // top right composite
    private CPGridFormBuilder computerForm;

    private Label nameLabel;
    /**
     * Holds the selected computer's display name. It starts with a null model and is bound in
     * updateTopRight.
     */
    private ModelFormFieldText<ComputerModel> name;
    private Button deleteComputerButton;

    public DestinationsComputersTab(Composite parent) {
        super(parent, "Destinations.Computers");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        // Keeps own computers that are not children; DestinationsFoldersTab lists the child
        // computers instead.
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                return (c.isOwn() && !c.isChild());
            }
        };
    }

    /**
     * Create some directions of what the user can do.
     */
    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        // Kept so the anonymous listener below can call the tab's method, because inside the
        // adapter `this` is the adapter.
        final DestinationsComputersTab self = this;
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
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);

        String appName = getString("application.name");
        // The current user's email and the application name fill the placeholders of the first
        // help step.
        String email = SocialNetworkModel.getInstance().getMyUser().getEmail();
        TextComposite txt = lForm.createTextComposite("helpStep1", appName, email);
        lForm.layout(txt).fill(true, false).span(2);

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

        // Lays out every descendant of the tab so the newly added help panel gets its size.
        layout(true, true);

        return help;
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);

        // Enabled only when a computer is selected and it is not the local machine (isSelf); the
        // null and disposed checks cover the case where the help panel is not built.
        if (startBackupButton != null && !startBackupButton.isDisposed())
            startBackupButton.setEnabled(lComputer != null && !lComputer.isSelf());
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        super.handleModelUpdate(model);
        // Refreshes the name field from the updated model with update(false); revert uses
        // update(true).
        name.update(false);
    }

    // RIGHT SIDE

    /**
     * Create the form fields on the top right of the screen. These are based on selected computer.
     */
    @Override
    protected void createTopRight(AppComposite composite) {
        final DestinationsComputersTab self = this;

        // Top Right Composite
        computerForm = new CPGridFormBuilder(composite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        // Registers this tab to receive the form's events.
        computerForm.addListeners(new FormEvent.Listener[] { this });
        // Name
        nameLabel = computerForm.createLabel("Global.nameLabel");
        Text nameText = computerForm.createTextInput(200);
        // Typing in the name field is capped at 30 characters.
        new TextFilter(nameText).setMaxChars(30);
        // The subclass reads the text from the model's display name; nothing is shown until
        // updateTopRight supplies a model.
        name = new ModelFormFieldText<ComputerModel>(null, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };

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

    /**
     * Two compact columns: the label is right-aligned beside the name input, and the delete button
     * spans both columns on the right. It runs again after each selection so that visibility
     * changes are laid out.
     */
    private void layoutTopRightControls() {
        // Global Form
        computerForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);
        // Name
        computerForm.layout(nameLabel).align(SWT.RIGHT, SWT.CENTER);
        computerForm.layout(name.getControl()).fill(true, false);
        // Delete Button
        computerForm.layout(deleteComputerButton).span(2).align(SWT.RIGHT, SWT.DEFAULT);

        layout(true, true);
    }

    /**
     * Update the top right controls with the currently selected computer info.
     */
    @Override
    protected void updateTopRight(ComputerModel lComputer) {
        // lComputer is null when nothing is selected; all three controls are then hidden.
        name.setModel(lComputer);

        nameLabel.setVisible(lComputer != null);
        ((Text) name.getControl()).setVisible(lComputer != null);
        deleteComputerButton.setVisible(lComputer != null);

        layoutTopRightControls();
    }

    @Override
    protected boolean isModified() {
        // Returns false if createTopRight has not yet built the name field; the name is the only
        // field tracked.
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
        name.update(true);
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
        // Assumes a selection, since the delete button is visible only while a computer is
        // selected.
        ComputerModel cm = getSelected();
        log.info("User clicked 'Delete Computer' for guid=" + cm.getGuid());
        String title = getString("warning.message.title");
        String msg = getString("removeMessage");
        CPMessageBox messageBox = new CPMessageBox(getShell());
        messageBox.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
        messageBox.open();
        MessageBox.ButtonId result = messageBox.getResult();

        if (result == MessageBox.ButtonId.OK) {
            // The deleted flag is set on the clone, not on the object held by the model, so the
            // model is unchanged if the user cancels or the save fails.
            Computer c = (Computer) cm.getComputerObject().clone();
            c.setDeleted(true);
            submitForm.setLoading();
            // The form is put into loading state first; this tab is passed as the handler for the
            // service's response.
            Services.getInstance().saveDestination(c.getGuid(), c, null, this);
        }
    }

}
