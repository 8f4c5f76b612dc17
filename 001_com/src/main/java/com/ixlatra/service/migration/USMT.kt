package com.ixlatra.service.migration

import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs the Windows User State Migration Tool: scanstate saves the user profiles (a backup),
 * loadstate puts them back (an import).
 */
open class USMT {

    enum class JobType(val exeName: String, val logFileName: String) {
        Backup("scanstate.exe", "scanstate.log"),
        Import("loadstate.exe", "loadstate.log")
    }

    /**
     * Runs the command line (the executable first) and waits for it.
     *
     * @return the exit code of the tool
     * @throws UnsupportedOperationException on other systems than Windows
     */
    open fun run(jobType: JobType, commandLine: List<String>, timeoutMinutes: Long): Int {
        if (!SystemProperties.isOs(Os.Windows)) {
            throw UnsupportedOperationException("USMT ${jobType.exeName} runs on Windows only")
        }
        log.info("Running USMT {}: {}", jobType, commandLine)
        val process = ProcessBuilder(commandLine)
            .directory(File(commandLine.first()).parentFile)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        if (!process.waitFor(timeoutMinutes, TimeUnit.MINUTES)) {
            process.destroyForcibly()
            throw IllegalStateException("USMT ${jobType.exeName} did not finish in $timeoutMinutes minutes")
        }
        val rc = process.exitValue()
        log.info("USMT {} finished, exitCode={}", jobType, rc)
        return rc
    }

    companion object {
        private val log = LoggerFactory.getLogger(USMT::class.java, "USMT:: ")
    }
}
