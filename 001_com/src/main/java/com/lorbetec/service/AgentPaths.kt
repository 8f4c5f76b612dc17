/*
 * Collects the file-system locations the agent uses into one injectable object. Each property is a
 * computed getter, so every read asks CpsFolders, ClientCommonFolders or the system properties
 * again instead of caching a value. The identity paths build on appDataDirectory, and
 * ensureDirectory creates any of these paths on demand.
 */
package com.lorbetec.service

import com.ixlatra.service.CpsFolders
import com.renrilin.os.ClientCommonFolders
import com.renrilin.utils.SystemProperties
import java.nio.file.Files
import java.nio.file.Path
import javax.inject.Inject

@Suppress("unused") // runtime injection
class AgentPaths @Inject constructor(private val commonFolders: ClientCommonFolders) {
    fun isRootInstall(): Boolean = SystemProperties.isRootInstall()

    val confDirectory: Path
        get() = CpsFolders.getConfigPath()

    val logDirectory: Path
        get() = Path.of(CpsFolders.getLogFolder())

    val appDataDirectory: Path
        get() = Path.of(CpsFolders.getCommonData())

    val libraryDirectory: Path
        get() = Path.of(commonFolders.getLibrary("LorbeTec"))

    /**
     * Java callers see this getter as getPACFilePath rather than the default getPacFilePath.
     */
    @get:JvmName("getPACFilePath")
    val pacFilePath: Path
        get() = CpsFolders.getPACFilePath()

    val macAppPackage: Path
        get() {
            val appDir = "/Applications/LorbeTec.app"
            // A root install uses the absolute path; otherwise the same path is appended to the
            // home directory, so a home of /home/u gives /home/u/Applications/LorbeTec.app.
            val fullAppDir = if (isRootInstall()) appDir else SystemProperties.getUserHome() + appDir
            return Path.of(fullAppDir)
        }

    /**
     * This is the JVM's current directory at launch, not an agent-specific folder.
     */
    val workingDirectory: Path
        get() = Path.of(System.getProperty("user.dir"))

    val cacheDirectory: Path
        get() = Path.of(commonFolders.getCacheFolder("LorbeTec"))

    val archiveDirectory: Path
        get() = Path.of(commonFolders.getCommonData("LorbeTec") + "/backupArchives")

    /**
     * The cast requires the UPGRADE config value to be a Path, or reading this throws
     * ClassCastException.
     */
    val upgradeDirectory: Path
        get() = CpsFolders.CpsFoldersConfig.UPGRADE.getValue() as Path

    val v3MetadataDirectory: Path
        get() = Path.of(commonFolders.getV3MetadataFolder("LorbeTec"))

    /**
     * The file that keeps this computer's GUID (see com.ixlatra.service.IdentityInfo).
     */
    val identityFile: Path
        get() = appDataDirectory.resolve(IDENTITY_FILENAME)

    /**
     * Where the identity goes on Linux when the data directory can't be written: ~/.lorbetec.
     */
    val identityFileLinuxFallback: Path
        get() = Path.of(SystemProperties.getUserHome(), ".lorbetec", IDENTITY_FILENAME)

    /**
     * Creates the directory and its missing parents.
     */
    fun ensureDirectory(path: Path): Path = Files.createDirectories(path)

    private companion object {
        const val IDENTITY_FILENAME = ".identity"
    }
}
