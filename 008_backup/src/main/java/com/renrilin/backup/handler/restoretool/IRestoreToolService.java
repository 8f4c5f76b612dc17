package com.renrilin.backup.handler.restoretool;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The restore tool: restores files on behalf of the service where it lacks write permission.
 */
public interface IRestoreToolService {

	/**
	 * Whether restores check that the restoring user may write the destination; set from the
	 * service's settings before a restore job is built.
	 */
	AtomicBoolean writePermissionEnforcementEnabled = new AtomicBoolean(true);
}
