/*
 * Search request passing backup query data and a two-string array of search regex and data
 * password to the base, which holds that array in slot 1.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

public class SearchFileVersionsMessage extends ABackupQueryMessage {
    private static final long serialVersionUID = 1978945986297440416L;

    private static final int CUSTOM = 1;
    private static final int REGEX_INDEX = 0;
    private static final int DATA_PASSWORD = 1;

    public SearchFileVersionsMessage() {
        super();
    }

    public SearchFileVersionsMessage(BackupQueryData backupQueryData, String searchRegex, String dataPassword) {
        super(backupQueryData, new String[] { searchRegex, dataPassword });
    }

    /**
     * For example, built with regex ".*\.doc" and password "p", slot 1 holds that pair and this
     * returns index 0, ".*\.doc".
     */
    public String getSearchRegex() {
        String[] params = (String[]) super.get(CUSTOM);
        return params[REGEX_INDEX];
    }

    public String getDataPassword() {
        String[] params = (String[]) super.get(CUSTOM);
        return params[DATA_PASSWORD];
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
