/*
 * Shows the user's friends in a list and edits the selected friend: nickname, whether backup space
 * is offered to them, the quota, and the backup location on this machine. The panel observes the
 * social network model, each listed friend's UserModel, and the backup statistics of the selected
 * friend's source computers; model changes arrive through the handleModelUpdate overloads.
 * Everything keys off the list widget's selection: getSelected maps the selected index into the
 * users list, which is kept in the same order as the widget items. Edits never touch the models
 * directly: save sends a FriendSubmitEvent with changed copies, and remove sends a
 * RemoveFriendEvent after confirmation.
 */
package com.ixlatra.desktop.task.friends;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.actions.ShowGuestRestore;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.QuotaField;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ModelFormFieldCheckbox;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * The raw Class types in getEventClass and addListener need these suppressions.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class FriendPanel extends TaskPanel implements FormEvent.Listener {

    private static final Logger log = Logger.getLogger(FriendPanel.class.getName());

    // Groups the events this panel sends (submit, remove) and the event that opens it (show).
    public static interface Event {

        public static interface Listener {
            public void handleEvent(ShowPanelEvent event);

            public void handleEvent(FriendSubmitEvent event);

            public void handleEvent(RemoveFriendEvent event);
        }

        /**
         * Sent by handleRemoveFriend only after the user confirms the OK/Cancel dialog.
         */
        public static class RemoveFriendEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 2979111395960274051L;

            private final int userId;

            public RemoveFriendEvent(Object source, int userId) {
                super(source);
                this.userId = userId;
            }

            public int getUserId() {
                return userId;
            }

        }

        /**
         * Built by save; user is null unless nickname, allow or quota changed, and userProps is
         * null unless a non-null backup location differs from the stored one.
         */
        public static class FriendSubmitEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -152933802900174094L;

            private final int userId;
            private final User user;
            private final UserConfig userProps;
            private final boolean confirmChangeLocation;

            public FriendSubmitEvent(Object source, int lUserId, User userClone, UserConfig userProps, boolean confirmChangeLocation) {
                super(source);
                this.userId = lUserId;
                this.user = userClone;
                this.userProps = userProps;
                this.confirmChangeLocation = confirmChangeLocation;
            }

            public int getUserId() {
                return userId;
            }

            public User getUser() {
                return user;
            }

            public UserConfig getUserProps() {
                return userProps;
            }

            public boolean isConfirmChangeLocation() {
                return confirmChangeLocation;
            }
        }

        /**
         * Event class returned by getEventClass; onShow selects the friend with the carried id
         * when one is given.
         */
        public static class ShowPanelEvent extends TaskEvent {

            private static final long serialVersionUID = -3056688261283131698L;

            public ShowPanelEvent() {
                // The no-argument form leaves userId null, so onShow only resets the panel without
                // selecting a friend.
                super(null);
                this.userId = null;
            }

            public ShowPanelEvent(Object source, int userId) {
                super(source);
                this.userId = userId;
            }

            private final Integer userId;

            public Integer getUserId() {
                return userId;
            }
        }
    }

    private final SocialNetworkModel social;
    private final ConfigModel config;
    private final BackupStatsCollection allBackupStats;

    // Kept parallel to the friends list widget: item i of the widget is the display name of
    // users.get(i). Both are rebuilt together in handleModelUpdate(SocialNetworkModel).
    private final List<UserModel> users;

    // Id of the friend whose statistics are currently held in backupStats; updateStats compares it
    // with the selection to decide whether to rebuild that list.
    private Integer selectedUserId = null;
    // Statistics for each source computer of the selected friend, each observed by this panel so
    // handleModelUpdate(BackupStatsModel) refreshes the used-space label.
    private final List<BackupStatsModel> backupStats;
    // Passed through to FriendSubmitEvent and reset to false on every revert.
    private boolean confirmChangeLocation;

    private final CPGridFormBuilder form;

    private final CPGridFormBuilder allFriendsForm;

    private final org.eclipse.swt.widgets.List friends;
    private Label listTitle;

    private final Link add;

    private final CPMigFormBuilder friendForm;
    private final ModelFormFieldText<UserModel> nickname;
    private final Label name;
    private final Label email;

    private MigFormBuilder allowForm;
    private final ModelFormFieldCheckbox<UserModel> allow;
    private final Label allowLabel;

    private final Button remove;

    private final StyleableGroup backupGroup;
    private final CPGridFormBuilder backupForm;
    private Label locationLabel;
    private final Location location;

    private final QuotaField offeredSpace;
    private final Label spaceUsed;

    private final Button restore;

    private final FriendHelp help;
    // Simple Label to fill the middle of the allFriendsForm layout
    private final Label fill;

    private final SubmitForm submitForm;

    private final FriendHelp noFriendsHelp;

    // Set while onShow is running
    private boolean showing = false;
    private GridFormBuilder allowedSpaceForm;
    private Button otherButton;

    public FriendPanel(Composite parent) {
        super(parent, "button_task_friends", false); //$NON-NLS-1$

        // Captured for use inside the anonymous list selection listener.
        final FriendPanel self = this;
        this.users = new ArrayList<UserModel>();
        this.confirmChangeLocation = false;
        this.backupStats = new ArrayList<BackupStatsModel>();

        final AppModel app = AppModel.getInstance();
        this.social = app.getSocial();
        // Registers this panel for social-network changes, handled in
        // handleModelUpdate(SocialNetworkModel).
        this.social.addObserver(this);
        this.config = app.getConfigModel();
        this.allBackupStats = app.getBackupStats();

        this.form = new CPGridFormBuilder(this);
        new GridLayoutDataBuilder(this).fill(true, true);

        // All Friends form
        allFriendsForm = (CPGridFormBuilder) form.createForm(2);

        listTitle = allFriendsForm.createLabel("listTitle"); //$NON-NLS-1$

        friends = allFriendsForm.createList();
        friends.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Selecting a friend binds the fields to that friend, and revert then reloads them
                // from the model, discarding unsaved edits made to the previously selected friend.
                self.setFriendSelection(friends.getSelectionIndex());
                self.revert();
            }
        });

        // Friend form
        friendForm = new CPMigFormBuilder(allFriendsForm.createChild());
        friendForm.addListeners(this);

        friendForm.createLabel("nickname"); //$NON-NLS-1$
        Text t = friendForm.createTextInput();
        // The nickname field shows the model's display name; isModified compares the field's value
        // with that model value.
        nickname = new ModelFormFieldText<UserModel>(t) {
            @Override
            protected String getValueFromModel(UserModel model) {
                return model.getDisplayName();
            }
        };

        friendForm.createLabel("name"); //$NON-NLS-1$
        name = friendForm.createLabel();

        friendForm.createLabel("email"); //$NON-NLS-1$
        email = friendForm.createLabel();

        // Allow Form
        allowForm = friendForm.createForm();
        allowForm.addListeners(this);
        allowLabel = allowForm.createLabel();

        Button b = allowForm.createCheckbox();
        // The checkbox reads the friend's offered flag; its value decides whether the backup group
        // or the help text is shown.
        allow = new ModelFormFieldCheckbox<UserModel>(b) {

            @Override
            protected Boolean getValueFromModel(UserModel model) {
                return model.isOffered();
            }

        };
        ((Button) allow.getControl()).addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Show or hide the backup form based off check-mark value
                backupForm.setVisible(allow.getValue());
            }

        });

        remove = friendForm.createButton("removeFriend"); //$NON-NLS-1$
        remove.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleRemoveFriend();
            }

        });

        add = allFriendsForm.createLink("inviteFriend"); //$NON-NLS-1$
        add.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens a browser with the text of the clicked anchor in the invite link.
                ActionManager.run(new LaunchBrowserAction(e.text, true));
            }
        });

        help = new FriendHelp(allFriendsForm.getComposite());
        // Help is shown at first; revert and handleModelUpdate swap it with the backup form
        // depending on the allow checkbox.
        allFriendsForm.layout(help).include(true);

        // Backup group
        backupGroup = allFriendsForm.createStyleableGroup("backup"); //$NON-NLS-1$
        backupGroup.setTitleFont(CPFont.PORTLET_TITLE);
        backupGroup.setTitleColor(CPColor.PORTLET_TITLE);
        backupGroup.setBorderColor(CPColor.PORTLET_BORDER);
        backupGroup.setBorderWidth(1);

        // Backup form
        backupForm = new CPGridFormBuilder(backupGroup);
        backupForm.addListeners(this);

        // Location
        locationLabel = backupForm.createLabel("location.label"); //$NON-NLS-1$
        location = new Location(backupForm.getComposite(), false);
        location.addFormListeners(this);

        // Offered Space
        // -- Start form
        backupForm.createLabel("allowedSpace"); //$NON-NLS-1$

        allowedSpaceForm = backupForm.createForm(5);
        allowedSpaceForm.addListeners(this);

            Button automaticButton = allowedSpaceForm.createRadioButton();
            allowedSpaceForm.createLabel("allowedSpaceAutomatic"); //$NON-NLS-1$

            otherButton = allowedSpaceForm.createRadioButton();

            Text quotaText = allowedSpaceForm.createTextInput(30);
            // Restricts the custom quota text to numbers from 1 to 999.
            new TextFilter(quotaText).setMinNum(1).setMaxNum(999);
            allowedSpaceForm.createLabel("allowedSpaceSize"); //$NON-NLS-1$

            // Create the quota-field and have it listen to the created controls
            offeredSpace = new QuotaField(quotaText, automaticButton, otherButton);
        // -- End form

        // Space Used
        backupForm.createLabel("spaceUsed"); //$NON-NLS-1$
        spaceUsed = backupForm.createLabel();

        restore = backupForm.createButton("button.guestRestore"); //$NON-NLS-1$
        restore.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the guest restore view for the selected friend's user id.
                ActionManager.run(new ShowGuestRestore(getSelected().getUserId()));
            }
        });

        // Excluded until a selected friend has the allow checkbox checked.
        allFriendsForm.layout(backupForm).include(false);

        fill = allFriendsForm.createLabel();

        submitForm = allFriendsForm.createSubmitRow("button.save"); //$NON-NLS-1$
        submitForm.addListeners(this);
        allFriendsForm.addListeners(this);

        // Help controls if no friends exist
        noFriendsHelp = new FriendHelp(this);
        // Excluded at first; showPanelElements includes it in place of the friends form when the
        // list is empty.
        form.layout(noFriendsHelp).include(false);

        // And Finally...
        showPanelElements();
        layoutControls();
    }

    // Applies layout data to all forms; called from the constructor and again at the end of each
    // onShow.
    public void layoutControls() {
        /*
         * General
         */
        form.layout().margin(15, 8, 15, 15).spacing(0);

        form.layout(allFriendsForm).align(-1, SWT.TOP).fill(true, true);
        form.layout(noFriendsHelp).align(-1, SWT.TOP).fill(true, false);

        allFriendsForm.layout().compact();

        // friends-list label
        allFriendsForm.layout(listTitle).span(2);

        // friends-listbox
        allFriendsForm.layout(friends).size(120, 135);

        // add-link
        allFriendsForm.layout(add).align(SWT.CENTER, -1);

        // friendForm container
        allFriendsForm.layout(friendForm).align(-1, SWT.TOP).fill(true, false).span(1, 2);

        // dynamic view portion
        allFriendsForm.layout(backupForm).fill(true, false).span(2).indentY(30);

        // main fill part
        allFriendsForm.layout(fill).fill(true, true).span(2);

        // submitForm
        allFriendsForm.layout(submitForm).fill(true, false).span(2);

        // help form
        allFriendsForm.layout(help).fill(true, false).span(2).indentY(30);

        /*
         * CPMigLayoutForm stuffs
         */
        friendForm.layout().set(CPMigLayout.createForm().spacing(CPMigLayout.SPACING_BUTTONS).margins("0 15 0 0")); //$NON-NLS-1$
        friendForm.layout(nickname.getControl()).growx();

        if (SystemProperties.isOs(Os.Macintosh)) {
            friendForm.layout(name).indent(4, 0);
            friendForm.layout(email).indent(4, 0);
        }
        friendForm.layout(nickname.getControl()).growx();
        friendForm.layout(allowForm).span(2);
        friendForm.layout(remove).span(2).align("center"); //$NON-NLS-1$

        allowForm.layout().margin("0"); //$NON-NLS-1$

        /*
         * BackupForm stuff
         */
        backupForm.layout().columns(3).margin(15, 15);

        backupForm.layout(locationLabel).align(-1, SWT.TOP).indent(0, 5);
        backupForm.layout(location).fill(true, false).span(2);

        backupForm.layout(allowedSpaceForm).span(2);
        if (SystemProperties.isOs(Os.Macintosh)) {
            backupForm.layout(spaceUsed).indent(0, 0);
        }

        // Mac prefers a 0 spacing value for controls.
        int spacing = SystemProperties.isOs(Os.Macintosh) ? 0 : 5;

        allowedSpaceForm.layout().compact().spacing(spacing, spacing);
        allowedSpaceForm.layout(otherButton).indent(20, -1);

        backupForm.layout(restore).align(SWT.RIGHT, -1);

        // tell swt this container needs re-layout
        this.layout(true, true);
    }

    // An index of -1 clears the widget selection, so getSelected returns null and no models are
    // bound. The fields are only bound here; callers run revert afterwards to load their values.
    private void setFriendSelection(int index) {
        friends.setSelection(index);
        UserModel user = getSelected();
        if (user != null) {
            String allowLabelText = getString("allow", user.getDisplayName()); //$NON-NLS-1$
            SWTUtil.setText(allowLabel, allowLabelText);

            // The backup group title and the allow label both embed the friend's display name.
            String title = backupGroup.getString("title", user.getDisplayName()); //$NON-NLS-1$
            backupGroup.setTitle(title);

            nickname.setModel(user);
            allow.setModel(user);
            offeredSpace.setModel(user);
        }
    }

    // Rebuilds the observed statistics when the selection changed since the last setup, then
    // totals the manifest sizes of non-empty statistics into the used-space label. Example: source
    // computers with 1 GB and 500 MB manifests show about 1.5 GB; with no selection the list is
    // empty and 0 is shown.
    private void updateStats() {
        UserModel selected = getSelected();
        if (selected == null || selectedUserId == null || selected.getUserId() != selectedUserId) {
            this.setupBackupStats();
        }

        boolean inprogress = false;
        long usedBytes = 0;
        long lastBackupTime = -1;

        for (BackupStatsModel bs : backupStats) {
            // Null or empty statistics are skipped so they add nothing to the total.
            if (bs == null || bs.isEmpty()) {
                continue;
            }
            inprogress |= bs.isBackingUp();
            usedBytes += bs.getManifestSize();

            // Capture the oldest backup time
            if (lastBackupTime < 1 || bs.getLastBackupTimestamp() < lastBackupTime) {
                lastBackupTime = bs.getLastBackupTimestamp();
            }
        }

        // Update the spaceUsed
        String usedText = Formatter.getFileSizeString(usedBytes);

        spaceUsed.setText(usedText);

        this.layout(true, true);
    }

    // Detaches from the previous friend's statistics before clearing, so their changes no longer
    // trigger updateStats. Only computers flagged as source are tracked; with no selection the
    // list stays empty and selectedUserId stays null.
    private void setupBackupStats() {
        UserModel selected = getSelected();

        for (BackupStatsModel bs : backupStats) {
            bs.removeObserver(this);
        }
        backupStats.clear();
        selectedUserId = null;

        if (selected != null) {
            selectedUserId = selected.getUserId();
            List<ComputerModel> allUserComputers = social.getUserComputers(selected.getUserId());
            for (ComputerModel cm : allUserComputers) {
                if (cm.isSource()) {
                    BackupStatsModel bs = allBackupStats.getSourceBackupStats(cm.getGuid());
                    bs.addObserver(this);
                    backupStats.add(bs);
                }
            }
        }
    }

    public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event) {

    }

    // Asks for confirmation, then puts the submit row into its loading state and sends the removal
    // request; cancelling does nothing.
    protected void handleRemoveFriend() {
        UserModel selected = getSelected();
        if (selected == null) {
            // The remove button is disabled without a selection, so reaching here with none is
            // treated as a programming error.
            assert false;
            return;
        }

        String title = form.getString("warning.message.title"); //$NON-NLS-1$
        String removeMessage = form.getString("removeMessage"); //$NON-NLS-1$
        CPMessageBox mb = new CPMessageBox(this.getShell());
        mb.setTitle(title).setMessage(removeMessage).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
        mb.open();

        MessageBox.ButtonId result = mb.getResult();
        if (result == MessageBox.ButtonId.OK) {
            submitForm.setLoading();
            sendEvent(new Event.RemoveFriendEvent(this, selected.getUserId()));
        }
    }

    // Looks up the UserModel for the id in the social model and finds its position in the users
    // list. If the friend is not listed, the selection is left unchanged and a warning with a
    // stack trace is logged.
    private void selectFriend(int userId) {
        UserModel requestedUser = social.getUsers().getUser(userId);
        int index = users.indexOf(requestedUser);
        if (index >= 0) {
            setFriendSelection(index);
            revert();
        } else {
            DebugException e = new DebugException("Unable to select user, not found. userId=" + userId); //$NON-NLS-1$
            log.log(Level.WARNING, e.toString(), e);
        }
    }

    // Ignores an empty model. The list and widget are rebuilt only when the friend ids differ by
    // count or by position: [3, 7] against [3, 9] differs at index 1, and a reordering also counts
    // as a change.
    public void handleModelUpdate(SocialNetworkModel model) {
        if (model.isEmpty()) {
            return;
        }

        // Only recreate the list of users when it changes
        List<UserModel> userList = model.getUsers().getFriends();
        boolean changed = users.size() != userList.size();
        for (int i = 0; !changed && i < users.size(); i++) {
            UserModel current = users.get(i);
            UserModel proposed = userList.get(i);
            changed |= current.getUserId() != proposed.getUserId();
        }

        if (changed) {
            // Captured before the rebuild because removeAll clears the widget selection.
            UserModel selected = getSelected();
            // Synchronize the users list
            for (UserModel um : users) {
                // Stops observing friends that may have left the list before observing the new
                // ones.
                um.removeObserver(this);
            }
            users.clear();
            users.addAll(userList);
            for (UserModel u : users) {
                u.addObserver(this);
            }

            friends.removeAll();
            for (UserModel um : users) {
                friends.add(um.getDisplayName());
            }

            showPanelElements();

            boolean friendsExist = friends.getItemCount() > 0;
            if (friendsExist) {
                // Restores the previous selection if that friend is still listed; otherwise
                // nothing is selected and revert hides the friend form.
                if (selected != null) {
                    int index = users.indexOf(selected);
                    if (index >= 0) {
                        setFriendSelection(index);
                    }
                }
                revert();
            }
        }

        // Runs even when the list is unchanged, because the selected friend's computers may have
        // changed.
        setupBackupStats();
        updateStats();
    }

    // The friend form needs a selection and the whole friends form needs at least one friend;
    // otherwise the no-friends help takes its place.
    private void showPanelElements() {
        boolean friendsExist = friends.getItemCount() > 0;
        boolean friendSelected = getSelected() != null;

        // Pick which controls to display
        friendForm.setVisible(friendSelected);
        remove.setEnabled(friendSelected);

        form.layout(allFriendsForm).include(friendsExist);
        form.layout(noFriendsHelp).include(!friendsExist);
        this.layout(true, true);
    }

    // Called both by the model and directly from revert. A changed display name is written into
    // the matching list item. Form fields and labels are refreshed only when this model is the
    // selected friend, or when nothing is selected.
    public void handleModelUpdate(UserModel model) {
        assert model != null;
        int index = users.indexOf(model);
        if (index >= 0) {
            String currentName = friends.getItem(index);
            String modelName = model.getDisplayName();
            if (!currentName.equals(modelName)) {
                friends.setItem(index, model.getDisplayName());
            }
        }

        // If this isn't the selected model then don't show any changes
        UserModel selected = getSelected();
        if (selected != null && selected.getUserId() != model.getUserId()) {
            return;
        }

        nickname.update(false);
        allow.update(false);
        offeredSpace.update(false);

        name.setText(model.getFullName());
        email.setText(model.getEmail());

        String allowLabelText = getString("allow", model.getDisplayName()); //$NON-NLS-1$
        SWTUtil.setText(allowLabel, allowLabelText);

        String title = backupGroup.getString("title", model.getDisplayName()); //$NON-NLS-1$
        backupGroup.setTitle(title);

        // Shows the backup group when space is offered and the help text otherwise.
        allFriendsForm.layout(backupForm).include(allow.getValue());
        allFriendsForm.layout(help).include(!allow.getValue());
        handleFormChanged();
        this.layout(true, true);
    }

    public void handleModelUpdate(BackupStatsModel model) {
        updateStats();
    }

    // Valid only while users and the widget items stay in the same order.
    private UserModel getSelected() {
        int index = friends.getSelectionIndex();
        if (index >= 0) {
            return users.get(index);
        }
        return null;
    }

    // Validation errors stop the save and are shown. Copies are made from clone() of the model
    // objects, so the live model is left as it is until the event handler applies the change.
    private void save() {
        // validate the form
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        this.validate(errors);
        if (errors.size() > 0) {
            showErrors(errors);
            return;
        }

        final UserModel selected = getSelected();
        User user = null;

        // Check if any changes have been made to the user object
        boolean changed = nickname.isModified();
        changed |= allow.isModified();
        changed |= offeredSpace.isModified();

        if (changed) {
            user = (User) selected.getUserObject().clone();

            user.setNickname(nickname.getValue());
            user.setOfferedBytes(offeredSpace.getValue());
            user.setOffered(allow.getValue());
        }

        // Check if any changes have been made to the userConfig object
        UserConfig userConfig = null;
        // isManifestPathModified reports an empty location as modified, so the extra null check
        // keeps a cleared location from producing a config change.
        changed = isManifestPathModified() && location.getFile() != null;
        if (changed) {
            // Assumes a user config exists for the selected friend's id.
            userConfig = (UserConfig) config.getConfig().socialNetwork.userConfigs.get(selected.getUserId()).clone();
            String path = location.getFile();
            userConfig.manifestPath.setValue(path);
        }

        // Shows the loading state until the listener answers the submit event.
        submitForm.setLoading();
        sendEvent(new Event.FriendSubmitEvent(this, selected.getUserId(), user, userConfig, confirmChangeLocation));
    }

    // Only the nickname is checked; an empty value adds error 3006.
    private void validate(Set<CPErrors.Error> errors) {
        if (!LangUtils.hasValue(nickname.getValue())) {
            errors.add(new CPErrors.Error(3006));
        }
    }

    // Reloads every field of the selected friend from its models with update(true), resets the
    // location from the configured manifest path, clears confirmChangeLocation and refreshes
    // labels through handleModelUpdate. With no selection, the backup form is hidden and help is
    // shown. Used after selection, cancel, errors and on show.
    private void revert() {
        UserModel selected = getSelected();

        showPanelElements();

        if (selected != null) {
            allow.update(true);
            allFriendsForm.layout(backupForm).include(allow.getValue());
            allFriendsForm.layout(help).include(!allow.getValue());

            nickname.update(true);
            offeredSpace.update(true);

            confirmChangeLocation = false;

            String manifestPath = config.getManifestPath(selected);
            if (LangUtils.hasValue(manifestPath)) {
                // An empty configured path is stored as null in the location control.
                location.setFile(manifestPath);
            } else {
                location.setFile(null);
            }

            this.handleModelUpdate(selected);
        } else {
            allFriendsForm.layout(backupForm).include(false);
            allFriendsForm.layout(help).include(true);
        }
        handleFormChanged();
        updateStats();
    }

    // Drives the save button's enabled state and the unsaved-changes check in hide; always false
    // with no selection.
    private boolean isModified() {
        UserModel selected = getSelected();

        if (selected == null) {
            return false;
        }

        boolean changed = nickname.isModified();
        changed |= allow.isModified();
        changed |= isManifestPathModified();
        changed |= offeredSpace.isModified();

        return changed;
    }

    // Treats a missing form path as modified. Example: form "" gives true; form "/a" with
    // configured "/a" gives false; form "/b" with configured "/a" gives true.
    private boolean isManifestPathModified() {
        // An empty form path also counts as modified
        boolean manifestPathChanged = false;
        String formManifestPath = location.getFile();
        String modelMandifestPath = config.getManifestPath(getSelected());
        manifestPathChanged = !LangUtils.hasValue(formManifestPath) || !formManifestPath.equals(modelMandifestPath);

        return manifestPathChanged;
    }

    public void showErrors(Collection<CPErrors.Error> errors) {
        // Reverts first so the fields show the stored values next to the reported errors.
        this.revert();
        submitForm.showErrors(errors);
    }

    @Override
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    // With unsaved edits and the friends form visible, the first attempt to leave shows a save
    // warning and refuses. A second attempt, once that warning is showing, discards the edits and
    // allows the panel to hide.
    @Override
    public boolean hide() {
        if (isModified()) {
            if (!submitForm.isWarning() && allFriendsForm.getComposite().isVisible()) {
                submitForm.showWarning("save.warning"); //$NON-NLS-1$
                return false;
            }
            revert();
        }
        return true;
    }

    // Clears any selection and resets the form, then selects the friend requested by a
    // ShowFriendsAction with a positive id or by a ShowPanelEvent with a non-null id.
    @Override
    public void onShow(IEvent event) {
        showing = true;

        this.setFriendSelection(-1);

        revert();

        if (event instanceof ShowFriendsAction) {
            ShowFriendsAction action = (ShowFriendsAction) event;
            if (action.getUserId() != null && action.getUserId() > 0) {
                selectFriend(action.getUserId());
            }
        } else if (event instanceof Event.ShowPanelEvent) {
            Event.ShowPanelEvent showFriendEvent = (Event.ShowPanelEvent) event;
            if (showFriendEvent.getUserId() != null) {
                selectFriend(showFriendEvent.getUserId());
            }
        }

        super.onShow(event);

        this.layoutControls();

        showing = false;
    }

    // An offered size of -1 counts as unlimited through Long.MAX_VALUE. Example: offered 10 GB
    // changed to 5 GB is a loss; changing 10 GB to -1 is not. Unchecking allow for a friend who
    // currently has space offered is also a loss.
    public boolean isBackupDataLost() {
        UserModel selected = getSelected();

        if (selected == null) {
            return false;
        }

        long allocatedCapacity = selected.getOfferedBytes() == -1 ? Long.MAX_VALUE : selected.getOfferedBytes();
        long changedCapacity = offeredSpace.getValue() == -1 ? Long.MAX_VALUE : offeredSpace.getValue();

        boolean notOffered = !allow.getValue() && selected.isOffered();
        boolean offeredBytesShrink = allocatedCapacity > changedCapacity;

        return notOffered || offeredBytesShrink;
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        save();
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged();
    }

    // The null check covers form events that fire in the constructor before submitForm is
    // assigned. The save button is enabled only when something changed, and the data-loss warning
    // replaces the normal state when the change would shrink or withdraw offered space.
    private void handleFormChanged() {
        if (submitForm != null) {
            submitForm.setEnabled(isModified());
            if (this.isBackupDataLost()) {
                submitForm.showWarning("warning.dataLost"); //$NON-NLS-1$
            } else {
                submitForm.reset();
            }
        }
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        revert();
    }

    // A listener added without event classes is registered for all three panel events.
    @Override
    public void addListener(IListener l, Class... eventClassTypes) {
        if (eventClassTypes.length > 0) {
            super.addListener(l, eventClassTypes);
        } else {
            super.addListener(l, Event.ShowPanelEvent.class, Event.FriendSubmitEvent.class, Event.RemoveFriendEvent.class);
        }
    }
}
