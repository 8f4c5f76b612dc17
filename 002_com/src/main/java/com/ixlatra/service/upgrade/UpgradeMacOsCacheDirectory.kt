package com.ixlatra.service.upgrade

import com.ixlatra.service.IServiceConfig
import com.renrilin.io.FileUtilityService
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Os
import com.renrilin.utils.SystemPropertiesService
import com.lorbetec.service.AgentPaths
import jakarta.inject.Inject
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Moving the cache directory from the Library to the agent's cache directory.
 */
class UpgradeMacOsCacheDirectory @Inject constructor(
    private val agentPaths: AgentPaths,
    private val fileUtilityService: FileUtilityService,
    private val serviceConfig: IServiceConfig,
    private val systemProperties: SystemPropertiesService,
) : IUpgrade {

    /**
     * A root install resolves to /Library/Caches/LorbeTec; otherwise it resolves to
     * <home>/Library/Caches/LorbeTec.
     */
    fun getOldCacheDirectory(): Path {
        return if (systemProperties.isRootInstall()) {
            Path.of("/").resolve(Path.of(MACOS_LIBRARY, "Caches", APP_NAME))
        } else {
            Path.of(systemProperties.userHome).resolve(Path.of(MACOS_LIBRARY, "Caches", APP_NAME))
        }
    }

    /** check if the old cache directory exists or the config is pointing to a different directory */
    override fun isAlreadyApplied(): Boolean {
        // this upgrade only applies to macOS
        if (systemProperties.os != Os.Macintosh) {
            return true
        }

        // Old cache directory exists
        if (fileUtilityService.exists(getOldCacheDirectory())) {
            log.info("Not applied. Found old cache directory: {}", getOldCacheDirectory())
            return false
        }

        // Root installs need no further checks once the old cache directory is gone.
        if (systemProperties.isRootInstall()) {
            log.debug("Root install detected, no need for additional checks.")
            return true
        }

        // Last check : compare the configured cache directory with the expected one.
        val configCacheDir = serviceConfig.config.serviceBackup?.backup?.cachePath?.value
        // A missing config value counts as not applied.
        if (configCacheDir != null && configCacheDir == agentPaths.cacheDirectory.toString()) {
            log.debug("Already applied. Found updated config directory: {}", configCacheDir)
            return true
        }
        log.info("Not applied. Found old cache directory in config: {} Expected: {}", configCacheDir, agentPaths.cacheDirectory)
        return false
    }

    override fun run(): Boolean {
        val newCacheDirectory = agentPaths.cacheDirectory
        // The target must exist before entries are moved into it.
        agentPaths.ensureDirectory(newCacheDirectory)

        if (fileUtilityService.exists(getOldCacheDirectory())) {
            moveCacheDirectory(getOldCacheDirectory(), newCacheDirectory)
            log.info("Moved cache directory from {} to {}.", getOldCacheDirectory(), newCacheDirectory)
        }

        // set the new cache directory in the config
        serviceConfig.config.serviceBackup?.backup?.cachePath?.value = newCacheDirectory.toString()
        log.info("Updated cache directory in config to {}", newCacheDirectory)

        // The trailing slash makes the exclude pattern cover the directory's contents.
        val cacheFolderRegex = fileUtilityService.getSafePath(newCacheDirectory.toFile(), systemProperties.os) + "/"
        log.info("Add new CACHEDIR to systemExcludes, cacheDir={}", cacheFolderRegex)
        serviceConfig.config.serviceBackup?.backup?.backupPaths?.systemExcludes?.addPattern(cacheFolderRegex)

        return false
    }

    private fun moveCacheDirectory(oldCacheDirectory: Path, newCacheDirectory: Path) {
        // A null listing is treated as an empty directory.
        val oldFiles = fileUtilityService.listFiles(oldCacheDirectory.toFile(), null) ?: emptyArray()
        for (oldFile in oldFiles) {
            val oldPath = oldFile.toPath()
            val newPath = newCacheDirectory.resolve(oldPath.fileName)
            // Only top-level entries are moved, each carrying its subtree; an entry with the same
            // name in the new directory is overwritten.
            fileUtilityService.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING)
        }
        // Removes the old directory and anything that was left behind.
        fileUtilityService.deleteAll(oldCacheDirectory)
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(UpgradeMacOsCacheDirectory::class.java, "CACHE_UPGRADE:: ")
        private const val APP_NAME = "LorbeTec"
        private const val MACOS_LIBRARY = "Library"
    }
}
