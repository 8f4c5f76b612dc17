/*
 * Turns an alert object into the matching desktop message widget, or into null when no widget
 * should be shown. createMessageItem checks the alert's runtime type against a fixed chain of
 * instanceof tests, and the first test that matches picks the widget class. Help alerts are
 * suppressed when the license model reports target-only, and friend alerts are dropped when their
 * user is not loaded in the app model. Any widget it builds gets create() called before it is
 * returned. The main method opens a window that stacks a sample of each kind for viewing.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.common.alert.HelpPersonalizeAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.LicenseExpiredAlert;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.common.alert.SystemErrorAlert;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.UserModel;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Time;

import java.util.logging.Logger;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class MessageItemFactory {
    private static final Logger log = Logger.getLogger(MessageItemFactory.class.getName());

    /**
     * Alert types are tested in a fixed order, so if one alert class extends another, the earlier
     * test wins. A null or unlisted alert matches nothing and returns null. appModel is only read
     * in the help and friend branches, which is why the other types work with a null model.
     */
    public static MessageItem createMessageItem(Composite parent, AppModel appModel, IAlert alert) {
        MessageItem mi = null;

        if (alert instanceof SystemErrorAlert) {
            mi = new SystemErrorMessage(parent, (SystemErrorAlert) alert);
        } else if (alert instanceof LicenseExpiredAlert) {
            mi = new LicenseExpiredMessage(parent, (LicenseExpiredAlert) alert);
        } else if (alert instanceof UpdateAvailableAlert) {
            mi = new UpdateAvailableMessage(parent, (UpdateAvailableAlert) alert);
        } else if (alert instanceof CustomAlert) {
            mi = new CustomMessage(parent, (CustomAlert) alert);
        } else if (alert instanceof DownloadingPatchAlert) {
            mi = new DownloadingPatchMessage(parent, (DownloadingPatchAlert) alert);
        } else if (alert instanceof ApplyingPatchAlert) {
            mi = new ApplyingPatchMessage(parent, (ApplyingPatchAlert) alert);
        } else if (alert instanceof HelpIntroAlert) {
        	// A target-only license gets no help messages, so the method returns null for this
        	// alert.
        	if (!appModel.getLicenseModel().isTargetOnly()) {
        		mi = new HelpIntroMessage(parent, (HelpIntroAlert) alert);
        	}
        } else if (alert instanceof HelpWelcomeAlert) {
        	if (!appModel.getLicenseModel().isTargetOnly()) {
        		// The welcome message also takes the model's pro-client flag.
        		mi = new HelpWelcomeMessage(parent, (HelpWelcomeAlert) alert, appModel.isProClient());
        	}
        } else if (alert instanceof HelpPersonalizeAlert) {
        	if (!appModel.getLicenseModel().isTargetOnly()) {
        		mi = new HelpPersonalizeMessage(parent, (HelpPersonalizeAlert) alert);
        	}
        } else if(alert instanceof FriendSpaceRequestAlert){
        	FriendSpaceRequestAlert realAlert = (FriendSpaceRequestAlert) alert;
            // The alert carries only a user id, so the full user is looked up in the model. A
            // missing or empty user means there is nothing to show.
            UserModel user = appModel.getUsers().getUser(realAlert.getUserId());
            if ((user != null) && !user.isEmpty()) {
            	mi = new FriendSpaceRequestMessage(parent, realAlert, user.getUserObject());
            } else {
    			log.warning("Unable to create FriendSpaceRequestMessage, user not in model. user=" + realAlert.getUserId());
    			// This returns early and skips create(), the same result as an unmatched type.
    			return(null);
    		}
        } else if(alert instanceof FriendInviteRequestAlert){
            FriendInviteRequestAlert realAlert = (FriendInviteRequestAlert) alert;
            UserModel user = appModel.getUsers().getUser(realAlert.getUserId());
            if ((user != null) && !user.isEmpty()) {
			    mi = new FriendInviteRequestMessage(parent, realAlert, user.getUserObject());
            } else {
    			log.warning("Unable to create FriendInviteRequestAlert, user not in model. user=" + realAlert.getUserId());
    			return(null);
    		}
		} else if(alert instanceof FriendInvitationAcceptedAlert){
		    FriendInvitationAcceptedAlert realAlert = (FriendInvitationAcceptedAlert) alert;
            UserModel user = appModel.getUsers().getUser(realAlert.getUserId());
		    if ((user != null) && !user.isEmpty()) {
		    	mi = new FriendInvitationAcceptedMessage(parent, realAlert, user.getUserObject());
            } else {
    			log.warning("Unable to create FriendInvitationAcceptedAlert, user not in model. user=" + realAlert.getUserId());
    			return(null);
    		}
        }  else if (alert instanceof RealtimeWatcherAlert) {
        	mi = new RealtimeWatcherMessage(parent, (RealtimeWatcherAlert) alert);
        } else if (alert instanceof MissingDataPassword) {
        	mi = new MissingDataPasswordMessage(parent, (MissingDataPassword)alert);
        }
        
        // Widgets are built in two steps: the constructor, then create(). Null results are passed
        // through without being built.
        if (mi != null) {
            mi.create();
        }
        return mi;
    }

    
    // TEST
    public static void main(String[] args) {
        // Builds one window that holds a sample of several message types. Calls that don't read
        // the model pass null for it.
        AppComposite app = AppComposite.createApp();

        User user = new User();
        user.setUserId(1);
        user.setEmail("alex.tester@mail.example");
        user.setFirstName("Alex");
        // A one-user model with a license lets the help and friend branches find their data.
        final AppModel appModel = new AppModel();
        appModel.getLicenseModel().setLicense(new CPLicense("admin.backup.source.peer"), true, null);
        appModel.getUsers().setUsers(user.getUserId(), user);

        MessageItem mi;
        mi = createMessageItem(app, null, new SystemErrorAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = createMessageItem(app, null, new LicenseExpiredAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = createMessageItem(app, null, new UpdateAvailableAlert("http://www.updates.example", CPVersion.getVersion()));
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = createMessageItem(app, null, new DownloadingPatchAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = createMessageItem(app, null, new ApplyingPatchAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = createMessageItem(app, appModel, new HelpIntroAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        mi = createMessageItem(app, appModel, new HelpWelcomeAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The alert's id matches the user stored in the model, so the friend lookup succeeds.
        mi = createMessageItem(app, appModel, new FriendSpaceRequestAlert(user.getUserId(), user.getDisplayName()));
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The last argument is 86400000 ms (24 hours) past the current time.
        mi = createMessageItem(app, null, new CustomAlert("QA", "Testing...", "We are simply<br> <a>testing</a> <b>this</b> component.", Time.getNowInMillis() + 86400000L));
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        app.getShell().setSize(400, 300);
        
        app.run();
    }

}
