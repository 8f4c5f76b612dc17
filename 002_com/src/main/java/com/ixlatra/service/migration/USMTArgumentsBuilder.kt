/*
 * Assembles the USMT command line for a backup or an import as separate arguments. The order is
 * the executable, the output directory, a /l: log path, an optional /config: entry, one /i: entry
 * per custom XML file, and then the configured extra arguments with their %VAR% references
 * expanded from the environment. The job type picks the output and log locations and which
 * configured argument string is used.
 */
package com.ixlatra.service.migration

import com.ixlatra.common.config.MigrationConfig
import com.ixlatra.service.IServiceConfig
import com.ixlatra.service.model.IServiceModel
import com.renrilin.config.ConfigItem
import com.renrilin.io.FileUtilityService
import com.lorbetec.service.AgentPaths
import jakarta.inject.Inject
import java.nio.file.Paths
import java.util.regex.Pattern
import org.apache.commons.lang3.StringUtils

class USMTArgumentsBuilder @Inject constructor(
    private val serviceModel: IServiceModel,
    private val serviceConfig: IServiceConfig,
    private val migrationUtilService: MigrationUtilService,
    private val fileUtilityService: FileUtilityService,
    private val agentPaths: AgentPaths
) {
    /**
     * List order is command-line order. A missing core config yields null, which filterNotNull
     * drops so that no empty argument is passed.
     */
    fun build(jobType: USMT.JobType, userProfileLoadStateArgs: String?): List<String> {
        val exePath = MigrationService.Properties.USMT_PATH.value.resolve(jobType.exeName)
        val outputDir = getOutputDirectory(jobType)
        val args: MutableList<String?> = mutableListOf(
            exePath.toString(),
            outputDir,
            getLogFilePath(jobType, outputDir),
            getConfigArg()
        )
        args.addAll(getCustomXmlArgs())
        args.addAll(getCustomProcessArgs(jobType, userProfileLoadStateArgs))

        return args.filterNotNull()
    }

    private fun getLogFilePath(jobType: USMT.JobType, outputDir: String): String {
        // Backup logs go beside the backup output, while imports log to the agent's log directory.
        val logDir = if (jobType == USMT.JobType.Backup) outputDir else agentPaths.logDirectory.toString()
        val path = Paths.get(logDir, jobType.logFileName).toString()
        return "/l:$path"
    }

    private fun getCustomProcessArgs(jobType: USMT.JobType, userProfileLoadStateArgs: String?): List<String> {
        val migrationConfig: MigrationConfig = serviceConfig.config.migrationConfig
        val args = when (jobType) {
            USMT.JobType.Backup -> migrationConfig.migrationCmdLineArgsScanState.orEmpty()
            // For Import the caller's arguments come first, and the load-state setting follows
            // after a space only when it has a value, e.g. "/a" and "/b" give "/a /b". With no
            // caller value, the resulting leading space is removed by trim below.
            USMT.JobType.Import -> (userProfileLoadStateArgs.orEmpty()) + migrationConfig.migrationCmdLineArgsLoadState.orEmpty(" ")
        }
        if (args.isBlank()) { return emptyList() }
        // Each token between spaces becomes its own argument, and runs of spaces add no empty
        // ones. References are resolved per token, so a value containing spaces stays one argument.
        return args.trim().split(" ").filter { it.isNotEmpty() }.map { getEnvValues(it) }
    }

    private fun getCustomXmlArgs(): List<String> =
        serviceModel.migrationCustomConfigFilesPaths.filter { it.isNotBlank() }.map { "/i:$it" }


    private fun getConfigArg(): String? =
        serviceModel.migrationCoreConfigFilePath?.takeIf { StringUtils.isNotBlank(it) }?.let { "/config:${it}" }

    private fun getOutputDirectory(jobType: USMT.JobType): String {
        val outputDir = if (jobType == USMT.JobType.Backup)
            migrationUtilService.generateBackupOutputPath()
        else
            fileUtilityService.newFile(migrationUtilService.getRestorePath()).parentFile.absolutePath
        return Paths.get(outputDir).toString()
    }

    // Replaces %VAR% references with the values of the matching environment variables
    private fun getEnvValues(arg: String): String {
        var argResult = arg
        val p = Pattern.compile("%(.*?)%")
        val m = p.matcher(arg)

        while (m.find()) {
            // The pattern has one capturing group, so only index 0 is visited: the whole match
            // with its percent signs, which the substring strips. An unset variable leaves the
            // reference as written.
            for (i in 0 until m.groupCount()) {
                val group: String = m.group(i)
                val envVarName = group.substring(1, group.length - 1)
                val varValue: String = System.getenv(envVarName) ?: group
                argResult = argResult.replace(group, varValue)
            }
        }
        return argResult
    }

    /**
     * A set value gets the prefix, and an unset one gives "" without it.
     */
    private fun ConfigItem<String>.orEmpty(prefix: String = ""): String =
        if (hasValue()) prefix + value else ""
}
