/*
 * Runs a command string through DesktopCommand.runAll and forwards the string it returns to the
 * service through Services.sendCommand.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.DesktopCommand;
import com.ixlatra.desktop.Services;
import com.renrilin.utils.LangUtils;

public class ExecuteCommandAction extends AbstractAction {

    private final String command;

    public ExecuteCommandAction(String cmd) {
        this.command = cmd;
    }

    @Override
    public void run() {
        String commands = DesktopCommand.runAll(command);
        // Sends only when LangUtils.hasValue accepts the string returned by runAll.
        if (LangUtils.hasValue(commands)) {
            Services.getInstance().sendCommand(commands);
        }
    }
}
