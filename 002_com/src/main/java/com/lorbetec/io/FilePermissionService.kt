/*
 * Tightens a path's permissions and logs them, using ACL handling when the utility service returns
 * an ACL view and POSIX handling otherwise. adjustPermissions first strips world access. On ACL it
 * then grants full control to SYSTEM and Administrators; on POSIX it removes or adds group access
 * depending on whether this is a root install. Principal names are resolved lazily from fixed SIDs
 * on first ACL use, and both public methods catch any Exception and only log it at debug level.
 */
package com.lorbetec.io

import com.renrilin.io.AgentFileUtilityService
import com.renrilin.utils.SystemPropertiesService
import jakarta.inject.Inject
import java.nio.file.AccessDeniedException
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag.DIRECTORY_INHERIT
import java.nio.file.attribute.AclEntryFlag.FILE_INHERIT
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermission.GROUP_EXECUTE
import java.nio.file.attribute.PosixFilePermission.GROUP_READ
import java.nio.file.attribute.PosixFilePermission.GROUP_WRITE
import java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE
import java.nio.file.attribute.PosixFilePermission.OTHERS_READ
import java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE
import java.nio.file.attribute.UserPrincipalNotFoundException

/**
 * Provides special semantics for modifying file permissions - whether POSIX or ACL semantics apply.
 */
class FilePermissionService @Inject constructor(
    private val fileUtilityService: AgentFileUtilityService,
    private val systemPropertiesService: SystemPropertiesService
) {

    /**
     * Uses the same ACL-or-POSIX choice as adjustPermissions, so the logged form matches how
     * permissions would be changed.
     */
    fun logPermissions(path: Path) {
        try {
            val aclView = fileUtilityService.getAclFileAttributeView(path)
            if(aclView != null) {
                logAclPermissions(path, aclView)
            } else {
                logPosixPermissions(path)
            }
        } catch (e: Exception) {
            log.debugWithTraceStack("Unable to log permissions for $path", e)
        }
    }

    fun adjustPermissions(path: Path) {
        try {
            val aclView = fileUtilityService.getAclFileAttributeView(path)
            val isRootInstall = systemPropertiesService.isRootInstall()
            val isUserInstall = !isRootInstall
            //Remove World access
            if (aclView != null) {
                // Runs before any grant, so world access stays removed even if a later step fails.
                // A failed Users-name lookup inside it escapes its own catch, reaches the catch
                // below and skips the grants.
                denyWorldAcl(path, aclView)
            } else {
                denyWorldPosix(path)
            }

            //Grant group access
            if (aclView != null) {
                //Give SYSTEM and the Administrators group full control
                grantFullControl(path, aclView, systemGroupName, group = false)
                // group is true here but false for SYSTEM above, telling lookupPrincipal whether
                // the name is a group or a user.
                grantFullControl(path, aclView, adminGroupName, group = true)
            } else {
                //On posix, the user install should deny group access; whereas the root install
                //should allow group access
                if (isUserInstall) {
                    denyGroupPosix(path)
                } else {
                    grantGroupPosix(path)
                }
            }
        } catch (e: Exception) {
            // Also receives the RuntimeException from a failed lazy principal-name lookup, so a
            // missing SID mapping only yields a debug log.
            log.debugWithTraceStack("Unable to adjust permissions for $path", e)
        }
    }

    private fun logPosixPermissions(path: Path) {
        val perms = fileUtilityService.getPosixFilePermissions(path)
        log.info("Permissions for $path: ${perms.sorted()}")
    }

    private fun logAclPermissions(path: Path, aclView: AclFileAttributeView) {
        log.info("Permissions for $path: ${aclView.acl}")
    }

    private fun grantGroupPosix(path: Path) {
        val prevFilePerms = fileUtilityService.getPosixFilePermissions(path)
        // Execute is added only for directories; for files the existing group execute bit is left
        // as it is.
        val includeExecute = fileUtilityService.isDirectory(path.toFile())
        //We need group read as well as write
        val groupPerms = setOf(GROUP_READ, GROUP_WRITE)
            .let { if(includeExecute) it + GROUP_EXECUTE else it }
        // Example: a file with {OWNER_READ, OWNER_WRITE} becomes {OWNER_READ, OWNER_WRITE,
        // GROUP_READ, GROUP_WRITE}. If both group bits were already set, the sets are equal and
        // nothing is written.
        val permsWithGroup = prevFilePerms + groupPerms
        if (prevFilePerms != permsWithGroup) {
            fileUtilityService.setPosixFilePermissions(path, permsWithGroup)
            log.info("Added POSIX group permissions to $path; addedPermissions=${permsWithGroup - prevFilePerms}")
        } else {
            log.debug("No POSIX group write permissions to add to $path")
        }
    }

    private fun grantFullControl(path: Path, aclView: AclFileAttributeView, principalName: String, group: Boolean) {
        // Only the first ALLOW entry for the principal is inspected; other ALLOW or DENY entries
        // for the same name are not considered.
        val acl = aclView.acl.firstOrNull { it.principal().name == principalName && it.type() == AclEntryType.ALLOW }
        val permissions = acl?.permissions()
        // An entry that passes hasFullControl is left as is, even if it lacks permissions the new
        // entry would grant.
        if(permissions != null && permissions.hasFullControl()) {
            log.debug("ACL full control permissions for $principalName already exist on $path")
            return
        }

        try {
            // Only a missing principal is caught here; other failures, such as being refused when
            // writing the ACL, propagate to adjustPermissions.
            val principal = fileUtilityService.lookupPrincipal(principalName, group)
            // The new entry grants every AclEntryPermission value and is inherited by files and
            // subdirectories created under the path.
            val aclEntry = AclEntry.newBuilder()
                .setPermissions(AclEntryPermission.entries.toSet())
                .setPrincipal(principal)
                .setType(AclEntryType.ALLOW)
                .setFlags(FILE_INHERIT, DIRECTORY_INHERIT)
                .build()

            // Appended at the end of the list; existing entries, including any partial ALLOW entry
            // found above, are kept.
            aclView.acl = aclView.acl + aclEntry

            log.info("Added ACL full control permissions to $path for $principalName; acl=$aclEntry")
        } catch(e: UserPrincipalNotFoundException) {
            log.debugWithTraceStack("Unable to add ACL full control permissions to $path for $principalName, " +
                    "failed to find $principalName principal.", e)
        }
    }
    private fun denyWorldPosix(path: Path) {
        val deniedPermissions = setOf(OTHERS_READ, OTHERS_WRITE, OTHERS_EXECUTE)
        denyPosixPermissions(path, deniedPermissions)
    }

    private fun denyGroupPosix(path: Path) {
        val deniedPermissions = setOf(GROUP_READ, GROUP_WRITE, GROUP_EXECUTE)
        denyPosixPermissions(path, deniedPermissions)
    }

    private fun denyPosixPermissions(path: Path, deniedPermissions: Set<PosixFilePermission>) {
        val prevFilePerms = fileUtilityService.getPosixFilePermissions(path)
        // Example: {OWNER_READ, OWNER_WRITE, OTHERS_READ} with the world set denied leaves
        // {OWNER_READ, OWNER_WRITE} and removes {OTHERS_READ}; when nothing matches, no write
        // happens.
        val remainingPerms = prevFilePerms.filterNot { deniedPermissions.contains(it) }.toSet()
        val removedPermissions = prevFilePerms - remainingPerms
        if (removedPermissions.isNotEmpty()) {
            log.info("Removed POSIX permissions from $path; removedPermissions=$removedPermissions")
            fileUtilityService.setPosixFilePermissions(path, remainingPerms)
        }
    }

    private fun denyWorldAcl(path: Path, aclView: AclFileAttributeView) {
        try {
            //ACL is a list, read the current settings and filter out any that may allow users permission
            val acl = aclView.acl
            // Drops every ALLOW entry for the Users group, not just the first; DENY entries and
            // entries for other principals keep their order.
            val remainingPerms = acl.filterNot {
                it.principal().name == usersGroupName && it.type() == AclEntryType.ALLOW
            }
            val removedPerms = acl - remainingPerms.toSet()
            if (removedPerms.isNotEmpty()) {
                log.info("Removed ACL other permissions from $path; removedPermissions=$removedPerms")
                aclView.acl = remainingPerms
            } else {
                log.debug("No ACL other permissions to remove from $path")
            }
        } catch (e: AccessDeniedException) {
            log.debugWithTraceStack("Unable to remove ACL other permissions from $path, " +
                    "access is denied.", e)
        }
    }

    /**
     * Resolved on first access; a null result throws, and because lazy initialization retries
     * after a throw, the lookup runs again on the next access.
     */
    private val usersGroupName by lazy {
        fileUtilityService.getPrincipalDomainAndUsernameFromSid(USERS_SID)
            ?: throw RuntimeException("Unable to find the BUILDIN\\Users group name given SID=${USERS_SID}")
    }

    private val adminGroupName by lazy {
        fileUtilityService.getPrincipalDomainAndUsernameFromSid(ADMIN_SID)
            ?: throw RuntimeException("Unable to find the BUILDIN\\Administrators group name given SID=${ADMIN_SID}")
    }

    private val systemGroupName by lazy {
        fileUtilityService.getPrincipalDomainAndUsernameFromSid(SYSTEM_SID)
            ?: throw RuntimeException("Unable to find the SYSTEM user name given SID=${SYSTEM_SID}")
    }
}
