/*
 * Shows that a friend accepted an invitation. The title and body keys both come from the alert's
 * history message, with ".title" or ".message" appended, and the body is given the friend's
 * display name. main opens a standalone SWT window built from the sample social network and runs
 * the event loop until the shell is closed.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.User;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.io.Serializable;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class FriendInvitationAcceptedMessage extends MessageItem implements Serializable {

    private static final long serialVersionUID = 8844014889565259987L;

    /**
     * The user named in the body. It must be non-null, because generateBody calls getDisplayName
     * on it.
     */
    private final User friend;

    public FriendInvitationAcceptedMessage(Composite parent, FriendInvitationAcceptedAlert alert, User friend) {
        super(parent, 64, alert);
        this.friend = friend;
    }

    @Override
    public String generateBody() {
        // For a history message H this looks up "H.message" with the friend's display name as
        // argument. The title uses "H.title", so both resources must exist under the same prefix.
        return CPText.getString(alert.getHistoryMessage() + ".message", friend.getDisplayName());
    }

    @Override
    public String generateTitle() {
        return CPText.getString(alert.getHistoryMessage() + ".title");
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    public static void main(String[] args) {

        final Display display = new Display();
        // Loads fonts into the display before any widget is created, passing empty properties.
        CPFont.loadFonts(display, new Properties());

        final Shell shell = new Shell(display, 208);
        shell.setLayout(new GridLayout());

        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_NONE);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        // The sample model's own user supplies the id and name for the alert and also the friend
        // shown in the body.
        final SocialNetworkModel social = SocialNetworkModel.Test.buildSample();

        final FriendInvitationAcceptedAlert alert = new FriendInvitationAcceptedAlert(social.getMyUser().getUserId(),
                social.getMyUser().getDisplayName());

        final MessageItem mi = new FriendInvitationAcceptedMessage(shell, alert, social.getMyUser().getUserObject());
        mi.create();
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        shell.setSize(600, 200);
        shell.open();
        // Standard SWT loop that dispatches pending events and sleeps when there are none, until
        // the shell is disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
