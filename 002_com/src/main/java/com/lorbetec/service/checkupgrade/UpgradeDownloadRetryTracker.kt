package com.lorbetec.service.checkupgrade

import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import java.time.Duration

class UpgradeDownloadRetryTracker {
    private var attempts = 0

    /**
     * Returns the next retry interval.
     *
     * Attempts 1-4: a quarter of maxInterval (in whole minutes)
     * Attempts 5-8: maxInterval
     *
     * @param maxInterval The full retry interval.
     * @return The next Duration to wait, or null if all attempts are exhausted.
     */
    fun nextRetryInterval(maxInterval: Duration): Duration? {
        // Once eight intervals are handed out, every call returns null until reset.
        if (attempts >= MAX_ATTEMPTS) {
            log.info("Maximum retry attempts reached. Falling back to standard polling interval.")
            return null // No more retries
        }

        // Counted before choosing the interval, so the first call is attempt 1 and gets the
        // quarter interval.
        attempts++

        val hours = if (attempts <= 4) {
            // Whole-minute division truncates: 90 minutes gives 22 minutes, and anything under 4
            // minutes gives zero.
            Duration.ofMinutes(maxInterval.toMinutes() / 4)
        } else {
            maxInterval // use the full interval
        }
        log.info("Download retry {}/{} in {}m", attempts, MAX_ATTEMPTS, hours.toMinutes())
        return hours
    }

    /**
     * Resets the retry counter.
     */
    fun reset() {
        attempts = 0
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(UpgradeDownloadRetryTracker::class.java, "UPGRADE:: ")
        /** Maximum number of retry attempts before falling back to standard polling */
        const val MAX_ATTEMPTS = 8
    }
}
