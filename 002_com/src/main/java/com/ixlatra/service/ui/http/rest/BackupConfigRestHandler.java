/*
 * Exposes the backup engine's config object to the shared config handling of AConfigRestHandler,
 * which does the reading and writing.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

/**
 * The backup engine's config (versions, deleted files, intervals, workers, compression).
 */
public class BackupConfigRestHandler extends AConfigRestHandler {

    private static final long serialVersionUID = 72849497L;

    public BackupConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    protected Object getComponent(String id) {
        // The id is ignored: every request reaches the same backup config object taken from the
        // live service config.
        return app.getConfig().serviceBackup.backup;
    }
}
