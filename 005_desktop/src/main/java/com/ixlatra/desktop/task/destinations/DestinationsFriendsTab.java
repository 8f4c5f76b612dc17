/*
 * Shows the destinations tab for backing up to other people's computers. The list shows only
 * computers that are not the user's own, are not CPCs and are available targets. The help area has
 * numbered steps, a start backup button and a form that submits a friend's backup code through
 * AddFriendDestinationAction; the reply comes back in handleEvent. When the selection changes,
 * updateTopRight rebinds the display-name field and moves the UserModel observer to the new
 * computer's owner. The name field feeds the isModified, validate, save and revert overrides of
 * the base tab.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.actions.AddFriendDestinationAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class DestinationsFriendsTab extends AbstractDestinationsTab {
    /**
     * Owner of the selected computer, observed so the friend link text follows changes to that
     * user; null before the first selection and whenever nothing is selected.
     */
    private UserModel user;

    /**
     * Created in createHelpComposite, so it stays null until the help area exists.
     */
    private Button startBackupButton;
    private CPGridFormBuilder computerForm;
    private Label nameLabel;
    private ModelFormFieldText<ComputerModel> name;
    private Link friendName;

    public DestinationsFriendsTab(Composite parent) {
        super(parent, "Destinations.Friends");

    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {

            @Override
            public boolean isIncluded(ComputerModel c) {
                // A computer is listed only when it is not the user's own, is not a CPC and is an
                // available target.
                return !c.isOwn() && !c.isCpc() && c.isAvailableTarget();
            }
        };
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        final DestinationsFriendsTab self = this;
        AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);
        final String appName = getString("application.name");

        CPGridFormBuilder parentForm = new CPGridFormBuilder(help);
        GridFormBuilder lForm = parentForm.createForm(3);

        Label lbl = lForm.createLabel("helpTopTitle");
        lForm.layout(lbl).fill(true, false).span(3);

        lbl.setFont(CPFont.TASK_TAB);
        lbl.setForeground(AppModel.getInstance().isProClient() ? CPColor.LORBETEC_LOGIN_TITLE_BLUE
                        : CPColor.LORBETEC_LOGIN_TITLE_GREEN);

        // Step 1

        lbl = lForm.createLabel("Global.list.one");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);

        Link lnk = lForm.createLink("helpTopStep1", new Object[] { appName });
        lnk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new LaunchBrowserAction(e.text, true));
            }
        });
        lForm.layout(lnk).fill(true, false).span(2);

        // Step 2

        lbl = lForm.createLabel("Global.list.two");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);

        lbl = lForm.createLabel("helpTopStep2", new Object[] { appName });
        lForm.layout(lbl).fill(true, false).span(2);

        // Step 3

        lbl = lForm.createLabel("Global.list.three");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);

        lbl = lForm.createLabel("helpTopStep3");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);

        startBackupButton = lForm.createButton("button.startBackup");
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickStartBackup();
            }
        });

        lForm.layout().compact().spacing(4, 8);
        parentForm.layout(lForm).fill(true, false);

        // Friend
        GridFormBuilder lForm1 = parentForm.createForm(4);

        lbl = lForm1.createLabel("helpBottomTitle", new Object[] { appName });
        lForm1.layout(lbl).fill(true, false).span(4);
        lbl.setFont(CPFont.TASK_TAB);
        lbl.setForeground(AppModel.getInstance().isProClient() ? CPColor.LORBETEC_LOGIN_TITLE_BLUE
                        : CPColor.LORBETEC_LOGIN_TITLE_GREEN);

        // Step A
        lbl = lForm1.createLabel("Global.list.A");
        lForm1.layout(lbl).align(SWT.DEFAULT, SWT.TOP);

        // The user's own backup code fills the step A message; when it has no value an empty
        // string is passed so the message still gets its single argument.
        String code = SocialNetworkModel.getInstance().getMyComputer().getBackupCode();
        Object[] objects;
        if (LangUtils.hasValue(code)) {
            objects = new Object[] { code };
        } else {
            objects = new Object[] { "" };
        }
        Link link = lForm1.createLink("helpBottomStep1", objects);

        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // show the backup settings tab and the inbound backup dialog
                ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.BACKUP));
                ActionManager.run(new ShowSettingsBackupInboundDialogAction());
            }
        });
        lForm1.layout(link).fill(true, false).span(3);

        // Step B

        lbl = lForm1.createLabel("Global.list.B");
        lForm1.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);

        lbl = lForm1.createLabel("helpBottomStep2", new Object[] { appName });
        lForm1.layout(lbl).fill(true, false);

        final Text backupCodeText = lForm1.createTextInput();
        lForm1.layout(backupCodeText).fill(true, false);
        // Typed backup codes are converted to upper case as they are entered.
        new TextFilter(backupCodeText).setToUpper(true);

        Button destCodeButton = lForm1.createButton("button.startBackup");
        destCodeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Marks the inherited submit form as loading before the request is sent; the
                // outcome arrives later in handleEvent.
                submitForm.setLoading();

                String code = SWTUtil.getText(backupCodeText);

                // The tab passes itself as the second argument, and handleEvent reacts only to
                // responses whose context is this same instance.
                ActionManager.run(new AddFriendDestinationAction(code, self));
            }
        });
        lForm1.layout().compact().spacing(4, 8).margin(0, 30, 0, 0);

        parentForm.layout(lForm1).fill(true, false);

        parentForm.layout().compact();

        layout(true, true);

        return help;
    }

    /**
     * With no errors the reply switches to the backup view; otherwise the errors are shown on the
     * submit form. Replies whose context is another requestor are ignored.
     */
    public void handleEvent(AddFriendDestinationResponseMessage msg) {
        Object requestor = msg.getContext();
        if (requestor == this) {
            if (msg.getErrors().isEmpty()) {
                ActionManager.run(new ShowBackupAction());
            } else {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);

        // The button exists only after the help area is built and can be disposed with it, so both
        // cases are guarded; it is enabled only while a computer is selected.
        if ((startBackupButton != null) && !startBackupButton.isDisposed()) {
            startBackupButton.setEnabled(lComputer != null);
        }
    }

    @Override
    protected void createTopRight(AppComposite composite) {
        final DestinationsFriendsTab self = this;

        computerForm = new CPGridFormBuilder(composite);

        // On Mac use the settings background color
        if (SystemProperties.isOs(Os.Macintosh)) {
            computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        computerForm.addListeners(this);

        nameLabel = computerForm.createLabel("Global.nameLabel");

        Text nameText = computerForm.createTextInput(200);

        // Limits the editable display name to 30 characters.
        new TextFilter(nameText).setMaxChars(30);

        // The field starts with no model; updateTopRight binds it to the selected computer, and
        // its text is read from that computer's display name.
        name = new ModelFormFieldText<ComputerModel>(null, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };

        friendName = computerForm.createLink();
        friendName.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                // Opens the friends view for the owner of the currently selected computer.
                ActionManager.run(new ShowFriendsAction(self.getSelected().getUserId()));
            }
        });

        layoutTopRightControls();
    }

    private void layoutTopRightControls() {
        // Called after every change of visibility or text. Two columns give the label and name one
        // row, with the friend link spanning both columns below.
        computerForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);

        computerForm.layout(nameLabel).align(SWT.RIGHT, SWT.CENTER);
        computerForm.layout(name.getControl()).fill(true, false);

        computerForm.layout(friendName).span(2).fill(true, false);

        layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel lComputer) {

        // Drops the observer when the selection is cleared or belongs to another user. For
        // example, moving from a computer of user 7 to one of user 9 detaches user 7 here and
        // attaches user 9 below, while moving between two computers of user 7 keeps the existing
        // observer.
        if ((user != null) && ((lComputer == null) || (user.getUserId() != lComputer.getUserId()))) {
            user.removeObserver(this);
            user = null;
        }

        if ((user == null) && (lComputer != null)) {
            UserModel newUser = UserListModel.getInstance().getUser(lComputer.getUserId());
            user = newUser;
            user.addObserver(this);
            // Called directly so the friend link shows the new owner at once, without waiting for
            // the first change notification.
            handleModelUpdate(user);
        }

        // With no selection the name row and friend link are hidden, so no stale content is left
        // showing.
        name.setModel(lComputer);
        nameLabel.setVisible(lComputer != null);
        ((Text) name.getControl()).setVisible(lComputer != null);
        friendName.setVisible(lComputer != null);

        layoutTopRightControls();
    }

    public void handleModelUpdate(UserModel model) {
        // The link is created in createTopRight, so updates that arrive before then are skipped.
        if (friendName != null) {

            String providerName = getString("providedBy", new Object[] { model.getDisplayName() });
            boolean proClient = AppModel.getInstance().isProClient();
            if (proClient) {
                // For pro clients the provider text is passed through SWTUtil.unlink before it is
                // shown.
                providerName = SWTUtil.unlink(providerName);
            }
            friendName.setText(providerName);
            layoutTopRightControls();
        }
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        super.handleModelUpdate(model);
        // Refreshes the name field from the updated computer with update(false), whereas revert
        // uses update(true).
        name.update(false);
    }

    @Override
    protected boolean isModified() {
        // Only the name field counts as an edit; before createTopRight has run the field is null
        // and the tab reports no change.
        boolean nameChanged = (name != null) ? name.isModified() : false;
        return nameChanged;
    }

    @Override
    protected void save(Computer c) {
        // Copies the edited name from the field onto the computer being saved.
        c.setName(name.getValue());
    }

    @Override
    protected void revert() {
        name.update(true);
    }

    @Override
    protected void validate(Set<CPErrors.Error> errors) {
        // An empty name adds error 3006; if the top-right form was never created, nothing is
        // added.
        if ((name != null) && name.isEmpty()) {
            errors.add(new CPErrors.Error(3006));
        }
    }
}
