/*
 * Holds the shared logger, the well-known SIDs used to resolve Windows principal names, and the
 * full-control check used before granting ACL access.
 */
@file:JvmName("FilePermissionServiceKt")

package com.lorbetec.io

import com.renrilin.logging.LoggerFactory
import java.nio.file.attribute.AclEntryPermission

internal val log = LoggerFactory.getLogger(FilePermissionService::class.java, "FilePermission:: ")

/*
    BUILTIN\Administrators: S-1-5-32-544
    NT AUTHORITY\SYSTEM: S-1-5-18
    BUILTIN\Users: S-1-5-32-545
 */
internal const val SYSTEM_SID = "S-1-5-18"
internal const val ADMIN_SID = "S-1-5-32-544"
internal const val USERS_SID = "S-1-5-32-545"

/**
 * Checks whether the provided set of permissions provides full control.
 */
internal fun Set<AclEntryPermission>.hasFullControl(): Boolean {
    // Requires only these seven permissions; others such as DELETE or SYNCHRONIZE are not checked,
    // so a set holding exactly these seven returns true.
    return contains(AclEntryPermission.WRITE_DATA)
            && contains(AclEntryPermission.WRITE_ACL)
            && contains(AclEntryPermission.WRITE_ATTRIBUTES)
            && contains(AclEntryPermission.READ_DATA)
            && contains(AclEntryPermission.READ_ACL)
            && contains(AclEntryPermission.READ_ATTRIBUTES)
            && contains(AclEntryPermission.EXECUTE)
}
