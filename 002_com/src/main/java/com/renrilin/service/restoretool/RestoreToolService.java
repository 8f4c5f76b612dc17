package com.renrilin.service.restoretool;

import com.renrilin.backup.handler.restoretool.IRestoreToolService;
import com.renrilin.setting.BooleanSetting;

/**
 * The restore tool as the service sees it: its settings.
 */
public class RestoreToolService implements IRestoreToolService {

    public static final class RestoreToolSettings {
        /**
         * Whether restores go through the restore tool, which checks that the restoring user may
         * write the destination; off by default, so the service writes restored files itself.
         */
        public static final BooleanSetting WRITEPERMISSION_ENFORCEMENT_ENABLED = new BooleanSetting(
                "restoreTool.writePermissionEnforcementEnabled", false);

        private RestoreToolSettings() {
        }
    }
}
