package com.renrilin.io

import com.renrilin.utils.SystemCommandRunner
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.UserPrincipal
import java.time.Duration
import java.util.Properties
import java.util.regex.Pattern

/**
 * The file operations of the agent (the backup service): those of FileUtilityService plus file
 * permissions and principals, Time Machine exclusions (macOS) and small helpers. The agent runs
 * with its own rights, so the "WithoutImpersonation" operations are plain file operations.
 */
open class AgentFileUtilityService : FileUtilityService() {

    /** The ACL view of the file, or null where the file system has no ACLs. */
    open fun getAclFileAttributeView(path: Path): AclFileAttributeView? =
        Files.getFileAttributeView(path, AclFileAttributeView::class.java)

    @Throws(IOException::class)
    open fun getPosixFilePermissions(path: Path): Set<PosixFilePermission> = Files.getPosixFilePermissions(path)

    @Throws(IOException::class)
    open fun setPosixFilePermissions(path: Path, permissions: Set<PosixFilePermission>) {
        Files.setPosixFilePermissions(path, permissions)
    }

    /**
     * @throws java.nio.file.attribute.UserPrincipalNotFoundException when there is no such user or group
     */
    @Throws(IOException::class)
    open fun lookupPrincipal(name: String, group: Boolean): UserPrincipal {
        val lookup = FileSystems.getDefault().userPrincipalLookupService
        return if (group) lookup.lookupPrincipalByGroupName(name) else lookup.lookupPrincipalByName(name)
    }

    /**
     * The "DOMAIN\name" of a Windows SID such as "S-1-5-32-545" (Windows resolves SID strings given
     * as names); null where it cannot be resolved.
     */
    open fun getPrincipalDomainAndUsernameFromSid(sid: String): String? =
        try {
            FileSystems.getDefault().userPrincipalLookupService.lookupPrincipalByGroupName(sid).name
        } catch (e: IOException) {
            null
        } catch (e: UnsupportedOperationException) {
            null
        }

    @Throws(IOException::class)
    open fun loadPropertiesWithoutImpersonation(path: Path): Properties {
        val props = Properties()
        FileInputStream(path.toFile()).use { props.load(it) }
        return props
    }

    @Throws(IOException::class)
    open fun newFileOutputStreamWithoutImpersonation(file: File): FileOutputStream = FileOutputStream(file)

    /**
     * Deletes the files directly in the directory whose names match the regular expression.
     *
     * @return true when every match was deleted
     */
    open fun deleteFiles(dir: File, regex: String): Boolean {
        val pattern = Pattern.compile(regex)
        var all = true
        dir.listFiles()?.filter { pattern.matcher(it.name).matches() }?.forEach { all = deleteAll(it) && all }
        return all
    }

    /**
     * Checks every duration whether the file exists, until it does or the timeout has passed.
     */
    open fun existsWait(file: Path, duration: Duration, timeout: Duration): Boolean {
        val end = System.nanoTime() + timeout.toNanos()
        while (true) {
            if (Files.exists(file)) return true
            if (System.nanoTime() + duration.toNanos() > end) return false
            try {
                Thread.sleep(duration.toMillis())
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return Files.exists(file)
            }
        }
    }

    /** The file's text (UTF-8), trimmed. */
    @Throws(IOException::class)
    open fun readText(path: Path): String = String(Files.readAllBytes(path), Charsets.UTF_8).trim()

    @Throws(IOException::class)
    open fun deleteIfExists(path: Path): Boolean = Files.deleteIfExists(path)

    /** Keeps the path out of Time Machine backups (macOS tmutil). */
    open fun excludeFromTimeMachineBackup(path: Path): Result<Unit> = runCatching {
        val err = StringBuilder()
        val rc = SystemCommandRunner(arrayOf(TMUTIL, "addexclusion", path.toString())).stdErr(err).start()
        if (rc != 0) throw IOException("tmutil addexclusion failed, rc=$rc: $err")
    }

    open fun isExcludedFromTimeMachineBackup(path: Path): Result<Boolean> = runCatching {
        val out = StringBuilder()
        val err = StringBuilder()
        val rc = SystemCommandRunner(arrayOf(TMUTIL, "isexcluded", path.toString())).stdOut(out).stdErr(err).start()
        if (rc != 0) throw IOException("tmutil isexcluded failed, rc=$rc: $err")
        out.contains("[Excluded]")
    }

    private companion object {
        const val TMUTIL = "/usr/bin/tmutil"
    }
}
