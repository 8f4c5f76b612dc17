/*
 * Carries out one upgrade service command, chosen by the first matching option in the order
 * dryRun, check, status, clean, and stores the outcome in the CommandResult. dryRun, check and
 * status return the service's output as pretty-printed Gson JSON; check calls run() before reading
 * status. clean deletes the temporary download files and then the upgrade directory.
 */
package com.lorbetec.service.checkupgrade

import com.ixlatra.common.command.CommandResult
import com.ixlatra.common.command.CommandUsageException
import com.ixlatra.service.command.AServiceCommand
import com.renrilin.io.AgentFileUtilityService
import com.renrilin.utils.SystemProperties
import com.lorbetec.service.AgentPaths
import com.google.gson.GsonBuilder
import jakarta.inject.Inject
import java.io.File

class UpgradeCommand @Inject constructor(
    private val checkUpgradeService: CheckUpgradeService,
    private val agentPaths: AgentPaths,
    private val fileUtilityService: AgentFileUtilityService,
) : AServiceCommand() {

    override fun execute(
        result: CommandResult,
        vararg args: String
    ) {
        // Gson adds its non-executable prefix to this output, so callers must strip it before
        // parsing.
        val gson = GsonBuilder().setPrettyPrinting().generateNonExecutableJson().create()
        if (isOption("dryRun", *args)) {
            result.result = gson.toJson(checkUpgradeService.dryRun())
        } else if (isOption("check", *args)) {
            checkUpgradeService.run()
            result.result = gson.toJson(checkUpgradeService.status())
        } else if (isOption("status", *args)) {
            result.result = gson.toJson(checkUpgradeService.status())
        } else if (isOption("clean", *args)) {
            // clean up c42.*.dl files in the temp directory
            val tmpDir = fileUtilityService.newFile(SystemProperties.getTempDir())
            // Only plain files match, so c42.5.dl is deleted, while c42.log or a directory named
            // c42.x.dl is kept.
            val files = fileUtilityService.listFiles(tmpDir) { f: File ->
                f.isFile && f.name.startsWith("c42.") && f.name.endsWith(".dl") }
            for (file in files) {
                fileUtilityService.deleteAll(file)
            }

            // clean up upgrade directory
            result.result = fileUtilityService.deleteAll(agentPaths.upgradeDirectory.toFile(), true, false)
        } else {
            // Args with no recognised option, including no args at all, raise a usage error
            // instead of running a default action.
            throw CommandUsageException()
        }
    }
}
