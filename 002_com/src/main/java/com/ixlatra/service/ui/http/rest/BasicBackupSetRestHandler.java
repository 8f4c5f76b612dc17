/*
 * Summarizes the backup set as counts, a change time and destination GUIDs. The static basic
 * method does the work from the live config and the social model, so other code in the package can
 * reuse it. get only serializes its result.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.Computer;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.io.path.PathSet;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The backup set of this computer in short: how many paths it selects and excludes, how many
 * destinations it goes to and when it changed.
 */
public class BasicBackupSetRestHandler extends ARestHandler {

    private static final long serialVersionUID = -2111590906541406658L;

    private final transient Gson gson = new Gson();

    public BasicBackupSetRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        return new HttpResponse(gson.toJson(basic(app)));
    }

    /**
     * Package-private and static, so it needs only the service and no handler instance.
     */
    static BasicBackupSet basic(CPService app) {
        BackupPathsConfig config = app.getConfig().serviceBackup.backup.backupPaths;
        BasicBackupSet set = new BasicBackupSet();
        PathSet pathSet = config.pathSet.getValue();
        // With no path set, both counts are 0.
        set.selectedPaths = pathSet == null ? 0 : pathSet.getAllSelectedPaths().size();
        // Derived, not counted. For example, 10 paths with 7 selected give 3 excluded.
        set.excludedPaths = pathSet == null ? 0 : pathSet.getAllPaths().size() - set.selectedPaths;
        set.lastModified = config.lastModified.getValue();
        // A computer counts as a destination only when isTarget is true. Its GUID is added once
        // for each entry the model lists.
        for (Computer c : app.getModel().getSocial().getComputers()) {
            if (c.isTarget()) {
                set.destinationGuids.add(c.getGuid());
            }
        }
        return set;
    }

    static final class BasicBackupSet extends ARestResponse {
        private int selectedPaths;
        private int excludedPaths;
        private Long lastModified;
        private final List<Long> destinationGuids = new ArrayList<Long>();
    }
}
