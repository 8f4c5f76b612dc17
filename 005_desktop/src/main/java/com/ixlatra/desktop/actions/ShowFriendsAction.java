/*
 * Shows the friends panel, passing this action, which exposes an optional user id through
 * getUserId.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowFriendsAction extends AbstractAction {

    /**
     * Null when the action is built without a user id.
     */
    private final Integer userId;

    public ShowFriendsAction() {
        this.userId = null;
    }

    public ShowFriendsAction(int userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(FriendPanel.class, this);
    }

}
