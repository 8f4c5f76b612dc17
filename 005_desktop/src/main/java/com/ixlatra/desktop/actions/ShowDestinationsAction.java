/*
 * Opens the destinations task in the main window, passing this action, which carries an optional
 * GUID and a tab readable through getGuid and getTab.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel.Tab;
import com.ixlatra.desktop.view.MainWindow;

public class ShowDestinationsAction extends AbstractAction {

    private final Long guid;

    private final Tab tab;

    public ShowDestinationsAction() {
        this(Tab.OVERVIEW);
    }

    public ShowDestinationsAction(DestinationsPanel.Tab tab) {
        this.guid = null;
        // A null tab falls back to OVERVIEW, and the other constructors also set OVERVIEW, so
        // getTab never returns null.
        this.tab = (null != tab) ? tab : Tab.OVERVIEW;
    }

    public ShowDestinationsAction(long guid) {
        this.guid = guid;
        this.tab = Tab.OVERVIEW;
    }

    public Tab getTab() {
        return tab;
    }

    @Override
    public void run() {
        DestinationsPanel task = MainWindow.getInstance().getDestinationPanel();
        // Does nothing if the main window has no destinations panel.
        if (task != null) {
            MainWindow.getInstance().showTask(task, this);
        }
    }

    public Long getGuid() {
        return guid;
    }
}
