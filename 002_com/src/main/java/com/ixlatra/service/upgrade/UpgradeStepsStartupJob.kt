package com.ixlatra.service.upgrade

import com.ixlatra.service.CPService
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.ServiceStartupJob
import jakarta.inject.Inject

/**
 * Runs the upgrade steps that the injector makes (see [IUpgrade.isAlreadyApplied]), each one only
 * while it is not applied yet. A failing step is logged and the others still run; when a step asks
 * for it, the service restarts once all have run.
 */
class UpgradeStepsStartupJob @Inject constructor(
    private val upgrades: Set<@JvmSuppressWildcards IUpgrade>,
    private val app: CPService
) : ServiceStartupJob {

    override fun include(deauth: Boolean): Boolean = true

    override fun run() {
        var restart = false
        for (upgrade in upgrades) {
            val name = upgrade.javaClass.simpleName
            try {
                if (upgrade.isAlreadyApplied()) {
                    log.debug("SKIP upgrade {}, already applied", name)
                    continue
                }
                log.info("Running upgrade {}", name)
                restart = upgrade.run() || restart
            } catch (e: Exception) {
                log.warn("Upgrade {} failed", name, e)
            }
        }
        if (restart) {
            log.info("An upgrade asks for a restart, restarting")
            app.restart()
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(UpgradeStepsStartupJob::class.java, "UPGRADE:: ")
    }
}
