package com.ixlatra.service.migration

import com.lorbetec.service.AgentPaths
import jakarta.inject.Inject
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The folders of a user state migration under the agent's data directory: each backup (scan state)
 * writes to a new folder; an import (load state) reads the store that the restore put back.
 */
open class MigrationUtilService @Inject constructor(private val agentPaths: AgentPaths) {

    val migrationDirectory: Path
        get() = agentPaths.appDataDirectory.resolve(MIGRATION_DIR)

    /**
     * @return a new folder for a backup, e.g. .../migration/backup-20240131-120000
     */
    open fun generateBackupOutputPath(): String {
        val name = "backup-" + SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())
        return agentPaths.ensureDirectory(migrationDirectory.resolve(name)).toString()
    }

    /**
     * @return the restored store file that loadstate reads; its folder is the store
     */
    open fun getRestorePath(): String =
        migrationDirectory.resolve(RESTORE_DIR).resolve(STORE_FILE).toString()

    companion object {
        const val MIGRATION_DIR = "migration"
        const val RESTORE_DIR = "restore"
        const val STORE_FILE = "USMT.MIG"
    }
}
