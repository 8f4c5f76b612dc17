/*
 * Asks the main window to show guest restore for either a user id or a destination GUID.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.view.MainWindow;

public class ShowGuestRestore extends AbstractAction {

    /**
     * Each constructor sets exactly one of these two fields and leaves the other null.
     */
    private final Integer userId;
    private final Long destGuid;

    public ShowGuestRestore(int userId) {
        this.userId = userId;
        this.destGuid = null;
    }

    public ShowGuestRestore(long guid) {
        this.userId = null;
        this.destGuid = guid;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showGuestRestore(this.userId, this.destGuid);
    }
}
