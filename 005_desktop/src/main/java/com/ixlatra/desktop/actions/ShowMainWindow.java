/*
 * Brings up the main window by calling show on its shared instance.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.view.MainWindow;

/**
 * Show the Main Window
 */
public class ShowMainWindow extends AbstractAction {

    @Override
    public void run() {
        MainWindow.getInstance().show();
    }

}
