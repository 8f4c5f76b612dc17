/*
 * Carries the migration guid that DeviceMigrationService stores and uses to start the
 * post-migration restore.
 */
package com.lorbetec.service.migration

import com.ixlatra.service.event.IServiceEvent

class ProactiveMigrationCompletedEvent(
    val deviceMigrationGuid: String,
) : IServiceEvent {

    override fun toString(): String {
        return "ProactiveMigrationCompletedEvent [deviceMigrationGuid=$deviceMigrationGuid]"
    }
}
