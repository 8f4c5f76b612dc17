/*
 * Assembles the command line for a USMT scan or load job as a list of separate arguments. The list
 * holds the executable, the bare store directory, a /l: log option, an optional /config: option
 * and one /i: option per custom XML file. Extra arguments from migration config come last, with
 * %NAME% parts filled from the environment. The store directory is worked out first because a
 * backup writes its log inside it.
 */
package com.ixlatra.service.migration

import com.ixlatra.service.IServiceConfig
import com.ixlatra.service.migration.MigrationService.Properties
import com.ixlatra.service.migration.USMT.JobType
import com.ixlatra.service.model.IServiceModel
import com.renrilin.config.ConfigItem
import com.renrilin.io.FileUtilityService
import com.lorbetec.service.AgentPaths
import java.nio.file.Path
import java.nio.file.Paths
import java.util.regex.Pattern
import javax.inject.Inject
import org.apache.commons.lang3.StringUtils

class USMTArgumentsBuilder @Inject constructor(
    private val serviceModel: IServiceModel,
    private val serviceConfig: IServiceConfig,
    private val migrationUtilService: MigrationUtilService,
    private val fileUtilityService: FileUtilityService,
    private val agentPaths: AgentPaths
) {
    fun build(jobType: JobType, userProfileLoadStateArgs: String?): List<String> {
        val exePath = (Properties.USMT_PATH.value as Path).resolve(jobType.exeName)
        val outputDir = getOutputDirectory(jobType)
        // getConfigArg may return null, and filterNotNull at the end drops it so no empty argument
        // is passed.
        val args = mutableListOf<String?>(
            exePath.toString(),
            outputDir,
            getLogFilePath(jobType, outputDir),
            getConfigArg()
        )
        args.addAll(getCustomXmlArgs())
        args.addAll(getCustomProcessArgs(jobType, userProfileLoadStateArgs))
        return args.filterNotNull()
    }

    private fun getLogFilePath(jobType: JobType, outputDir: String): String {
        // A backup writes its log next to its store, e.g. /l:<store>\<logFileName>; other jobs log
        // into the agent log directory.
        val logDir = if (jobType == JobType.Backup) {
            outputDir
        } else {
            agentPaths.logDirectory.toString()
        }
        val path = Paths.get(logDir, jobType.logFileName).toString()
        return "/l:$path"
    }

    private fun getCustomProcessArgs(jobType: JobType, userProfileLoadStateArgs: String?): List<String> {
        val migrationConfig = serviceConfig.config.migrationConfig

        val args = when (jobType) {
            JobType.Backup -> orEmpty(migrationConfig.migrationCmdLineArgsScanState)
            // For import, the caller's profile arguments come first and the configured load
            // arguments follow after a space, added only when set. A null first part leaves a
            // leading space, which trim removes.
            JobType.Import -> (userProfileLoadStateArgs ?: "") + orEmpty(migrationConfig.migrationCmdLineArgsLoadState, " ")
        }

        // Blank or unset config gives no arguments at all rather than one empty string.
        if (args.isBlank()) return emptyList()

        // Cut on spaces first (runs of spaces add no empty arguments), then resolve %VAR% in each
        // token, so a value that contains spaces stays one argument.
        return args.trim().split(" ").filter { it.isNotEmpty() }.map { getEnvValues(it) }
    }

    private fun getCustomXmlArgs(): List<String> {
        val migrationCustomConfigFilesPaths = serviceModel.migrationCustomConfigFilesPaths
        return migrationCustomConfigFilesPaths
            .filter { it.isNotBlank() }
            .map { "/i:${it}" }
    }

    private fun getConfigArg(): String? {
        val migrationCoreConfigFilePath = serviceModel.migrationCoreConfigFilePath ?: return null
        return if (StringUtils.isNotBlank(migrationCoreConfigFilePath)) "/config:${migrationCoreConfigFilePath}" else null
    }

    private fun getOutputDirectory(jobType: JobType): String {
        val outputDir = if (jobType == JobType.Backup) {
            migrationUtilService.generateBackupOutputPath()
        } else {
            // Import uses the folder that holds the restore path, as an absolute path.
            fileUtilityService.newFile(migrationUtilService.getRestorePath()).parentFile.absolutePath
        }
        return Paths.get(outputDir).toString()
    }

    /*
     * replace values like %xxxxxxxx% with env variable values
     */
    private fun getEnvValues(arg: String): String {
        var argResult = arg
        val p = Pattern.compile("%(.*?)%")
        val m = p.matcher(arg)
        while (m.find()) {
            val groupCount = m.groupCount()
            // The pattern has one capture group, so this runs once with i = 0. group(0) is the
            // whole match, %NAME% with its percent signs, which substring then strips.
            for (i in 0 until groupCount) {
                val group = m.group(i)
                val envVarName = group.substring(1, group.length - 1)
                // An unset variable keeps its %NAME% text. Each match replaces all its copies, and
                // escapeReplacement keeps backslashes and dollar signs in the value literal; e.g.
                // %TEMP%\a with TEMP=C:\T gives C:\T\a.
                val varValue: String = System.getenv(envVarName) ?: group
                val regex = Regex(Regex.escape(group))
                argResult = argResult.replace(regex, Regex.escapeReplacement(varValue))
            }
        }
        return argResult
    }

    private fun orEmpty(item: ConfigItem<String>, prefix: String = ""): String {
        // The prefix is added only when there is a value, so an unset item gives an empty string.
        return if (item.hasValue()) "$prefix${item.value}" else ""
    }
}
