/*
 * Shows the settings panel, passing this action, which exposes the requested tab through getTab.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowSettingsAction extends AbstractAction {
    private final SettingsPanel.Tabs tab;

    public ShowSettingsAction() {
        this(SettingsPanel.Tabs.GENERAL);
    }

    /**
     * The tab is stored as given, so a null argument makes getTab return null.
     */
    public ShowSettingsAction(SettingsPanel.Tabs tab) {
        this.tab = tab;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(SettingsPanel.class, this);
    }

    public SettingsPanel.Tabs getTab() {
        return tab;
    }
}
