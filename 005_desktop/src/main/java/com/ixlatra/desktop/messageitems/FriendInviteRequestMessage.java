/*
 * Shows an incoming friend invitation with Decline and Accept buttons, and the body names the
 * requester by display name and email. createButtonForm adds a button row to the message's form: a
 * filler label that takes the spare width, then the two buttons. Each button calls onSubmit, which
 * sends a FriendInviteRequestReplyEvent carrying the friend's user id and the choice. addListener
 * subscribes listeners to that reply type as well as to the base events. main opens a window with
 * sample data.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.User;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import java.io.Serializable;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FriendInviteRequestMessage extends MessageItem implements Serializable {

    private static final long serialVersionUID = -42682406313065724L;

    /**
     * The requester. The body reads its display name and email, and onSubmit reads its user id, so
     * it must be non-null.
     */
    private final User friend;

    private Button acceptButton;

    private Button declineButton;

    public FriendInviteRequestMessage(Composite parent, FriendInviteRequestAlert alert, User friend) {
        super(parent, SWT.NONE, alert);
        this.friend = friend;
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.friendInviteRequest.message", friend.getDisplayName(), friend.getEmail());
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.friendInviteRequest.title");
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        final GridFormBuilder form = parent.createForm(3, 64);
        form.layout().compact().spacing(CPLayout.SPACING_TEXT);
        // Stretches the button row horizontally across the message form.
        parent.layout(form).fill(true, false);

        // The filler label grabs the horizontal space, so the buttons sit after it at the end of
        // the row.
        final Label skip = form.skip();
        form.layout(skip).fill(true, false);

        // Decline is created before Accept, which fixes their order in the row. Each listener only
        // forwards its choice to onSubmit.
        declineButton = form.createButton("button.decline");
        declineButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onSubmit(false);
            }
        });
        acceptButton = form.createButton("button.accept");
        acceptButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onSubmit(true);
            }
        });
        return form;
    }

    /**
     * The reply carries the friend's id so the receiver knows which invitation it answers. Nothing
     * here closes the item or disables the buttons, so each click sends its own event.
     */
    protected void onSubmit(boolean accept) {
        sendEvent(new FriendInviteRequestReplyEvent(this, friend.getUserId(), accept));
    }

    /**
     * Immutable reply with the requester's user id and whether the user accepted. Its source is
     * the message item that sent it.
     */
    public static class FriendInviteRequestReplyEvent extends com.renrilin.event.Event {

        private static final long serialVersionUID = -5124270631480788384L;

        private final int friendUserId;

        private final boolean accept;

        public FriendInviteRequestReplyEvent(Object source, int friendUserId, boolean accept) {
            super(source);
            this.friendUserId = friendUserId;
            this.accept = accept;
        }

        public int getFriendUserId() {
            return friendUserId;
        }

        public boolean isAccept() {
            return accept;
        }
    }

    /**
     * Besides the base registration, this also subscribes the listener to
     * FriendInviteRequestReplyEvent, so a listener attached here receives accept and decline
     * replies.
     */
    @Override
    public void addListener(IListener listener) {
        super.addListener(listener);
        addListener(listener, FriendInviteRequestReplyEvent.class);
    }

    public static void main(String[] args) {

        final Display display = new Display();
        CPFont.loadFonts(display, new Properties());

        final Shell shell = new Shell(display, 208);
        shell.setLayout(new GridLayout());

        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_NONE);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        final SocialNetworkModel social = SocialNetworkModel.Test.buildSample();

        // The sample model's own user provides the alert's id and name and also plays the
        // requesting friend.
        final FriendInviteRequestAlert alert = new FriendInviteRequestAlert(social.getMyUser().getUserId(),
                social.getMyUser().getDisplayName());

        final MessageItem mi = new FriendInviteRequestMessage(shell, alert, social.getMyUser().getUserObject());
        mi.create();
        // Makes the message fill the shell's width without growing vertically.
        new GridLayoutDataBuilder(mi).fill(true, false);

        shell.setSize(600, 300);
        // Lays out the shell and all descendants before opening, so the message and its button row
        // get their sizes.
        shell.layout(true, true);
        shell.open();
        // Runs the SWT event loop until the shell is disposed, sleeping whenever no events are
        // pending.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
