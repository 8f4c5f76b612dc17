/*
 * Checks that the installation has not been altered, and keeps the outcome so that a failure can
 * be handed to the authority once. startUp runs a first check without certificate revocation on a
 * background thread. A ServiceReadyEvent then triggers a second check with revocation, unless the
 * first check already failed. The latest ValidationResult lives in result. getFailure and
 * markAsReported read it and set reportedToAuthority, and deauthorize clears that flag so the
 * failure is reported again. Every entry point first blocks on the startup future, so startUp must
 * be called before any of them.
 */
package com.lorbetec.service.tamperdetection

import com.ixlatra.common.CPVersionService
import com.ixlatra.service.event.ServiceReadyEvent
import com.renrilin.io.FileUtilityService
import com.renrilin.logging.LoggerFactory
import com.renrilin.manifest.InstallationValidator.Config
import com.renrilin.manifest.ValidationResult
import com.renrilin.manifest.ValidationResult.Failure.Stage
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.google.common.base.Stopwatch
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import com.google.common.util.concurrent.AbstractIdleService
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
open class TamperDetectionServiceImpl @Inject constructor(
    private val eventBus: EventBus,
    private val validatorFactory: InstallationValidatorFactory,
    private val fileUtil: FileUtilityService,
    private val versionService: CPVersionService
) : AbstractIdleService(), TamperDetectionService {
    /**
     * Starting as success means that when enforcement is disabled nothing is ever reported.
     */
    private var result: ValidationResult<Void> = ValidationResult.success()
    /**
     * Holds the startup check's future and stays null until startUp runs.
     */
    private val futureRef = AtomicReference<Future<Unit>?>(null)

    /**
     * Set only by markAsReported and cleared by deauthorize. While it is true, further reporting
     * is suppressed.
     */
    var reportedToAuthority = false
        protected set

    override fun startUp() {
        val executor = Executors.newSingleThreadExecutor()
        futureRef.set(executor.submit(Callable { performTamperDetection(false) }))
        // shutdown lets the submitted check finish but accepts no more tasks, so the thread ends
        // once detection completes.
        executor.shutdown()
        // Registration comes after submitting the check, so an event handled at any point still
        // finds a future to wait on.
        eventBus.register(this)
        log.info("STARTED")
    }

    override fun shutDown() {
        eventBus.unregister(this)
        log.info("STOPPED")
    }

    override fun deauthorize() {
        if (reportedToAuthority && result.isFailure) {
            log.info("No longer reported to authority.")
        }

        reportedToAuthority = false
    }

    @Subscribe
    fun handleServiceReady(event: ServiceReadyEvent) {
        log.debug("Handle " + event.javaClass.getSimpleName())

        // The revocation check runs on the thread that delivers the event, after the first check
        // completes.
        waitForInitialDetection()

        if (result.isFailure) {
            log.info("SKIP detection with certificate revocation list (CRL). Already failed.")
            return
        }

        performTamperDetection(true)
    }

    override fun getFailure(): String? {
        waitForInitialDetection()

        if (shouldSkipReporting()) {
            return null
        }

        // asFailure is reached only when result is a failure, because a success makes
        // shouldSkipReporting return true.
        var failure = result.asFailure().getReason()

        // A 7000-character reason is cut to its first 6000 characters.
        if (failure.length > MAX_REASON_SIZE) {
            failure = failure.substring(0, MAX_REASON_SIZE)
        }

        log.info("Reporting failure to the authority: $failure")

        return failure
    }

    override fun markAsReported() {
        waitForInitialDetection()

        if (shouldSkipReporting()) {
            return
        }

        reportedToAuthority = true
        log.info("Failure reported to the authority")
    }

    protected fun waitForInitialDetection() {
        // get blocks until the startup check ends and yields a non-null Unit. It is null only if
        // startUp never set the future, and that case throws IllegalStateException. An exception
        // thrown by the check resurfaces here as ExecutionException.
        checkNotNull(futureRef.get()?.get()) { "Startup not called before handling ServiceReadyEvent." }
    }

    private fun shouldSkipReporting(): Boolean = (result.isSuccess) || reportedToAuthority

    private fun performTamperDetection(validateCertRevocation: Boolean) {
        // When enforcement is disabled, result keeps its previous value.
        if (!Config.ENFORCEMENT_ENABLED.getValueAsPrimitive()) {
            log.info("SKIP - not enabled (see " + Config.ENFORCEMENT_ENABLED.getPropertyName() + ")")
            return
        }

        val sw = Stopwatch.createStarted()

        try {
            // A product version of 5.2 and build 100 give cpg-agent-code-signatures-5.2.100.jar.
            val file = "cpg-agent-code-signatures-" + versionService.getProductVersion() + "." + versionService.getBuildNumber() + ".jar"

            log.info("Initiating Tamper Detection using CRL($validateCertRevocation) and $file...")

            val searchPathResult = locateSearchPath(file)
            if (searchPathResult.isFailure) {
                log.error("Could not determine search path")

                result = ValidationResult.failure(searchPathResult.asFailure())
                return
            }

            val searchPath = searchPathResult.asSuccess().getPayload()

            @Suppress("TooGenericExceptionCaught")
            result = try {
                validatorFactory.create(searchPath.toString(), file, validateCertRevocation).execute()
            } catch (e: Exception) {
                val msg = "Error executing Installation Validation"

                log.error(msg, e)

                ValidationResult.failure(Stage.UNKNOWN, msg, e)
            }
        } finally {
            // The finally block logs elapsed time even after the early return for a missing search
            // path.
            log.info("Finished after $sw with result: $result")
        }
    }

    private fun locateSearchPath(filename: String): ValidationResult<Path> {
        val libProp = System.getProperty("java.library.path", "")
        if (libProp.isEmpty()) {
            return ValidationResult.failure(Stage.UNKNOWN, "Property 'java.library.path' is not set")
        }

        var searchPath: Path? = null
        // Both branches go one level up from java.library.path. On a Mac, /X/Contents/MacOS
        // becomes /X/Contents/Resources/lib, and elsewhere /X/bin becomes /X/lib.
        if (SystemProperties.getOs() === Os.Macintosh) {
            searchPath = Paths.get(libProp).parent?.resolve("Resources/lib")
        } else {
            searchPath = Paths.get(libProp).parent?.resolve("lib")
        }

        // This is null when the library path has no parent, and that case is reported as a missing
        // path.
        val filePath = searchPath?.resolve(filename)?.toAbsolutePath()

        if (filePath == null || !fileUtil.exists(filePath)) {
            return ValidationResult.failure(Stage.UNKNOWN, "Expected search path does not exist: $searchPath/$filename")
        }

        log.info("Using search path: {}", searchPath)

        // The directory is returned rather than the jar path; the validator gets the file name
        // separately.
        return ValidationResult.success(searchPath)
    }

    companion object {
        private val log = LoggerFactory.getLogger(TamperDetectionServiceImpl::class.java, "TAMPER:: ")
        private const val MAX_REASON_SIZE = 6000
    }
}
