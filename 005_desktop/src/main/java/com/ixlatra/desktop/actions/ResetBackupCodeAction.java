/*
 * Asks the shared Services instance to reset the backup code, passing the requesting object along
 * with the request.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;

public class ResetBackupCodeAction extends AbstractAction {

    private final Object requestor;

    public ResetBackupCodeAction(Object requestor) {
        this.requestor = requestor;
    }

    @Override
    public void run() {
        Services cps = Services.getInstance();
        cps.sendResetBackupCode(this.requestor);
    }
}
