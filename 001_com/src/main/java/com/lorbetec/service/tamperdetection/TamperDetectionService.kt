package com.lorbetec.service.tamperdetection

import com.renrilin.service.IPlatformService

/**
 * Checks at startup that the installation has not been tampered with, and hands a failure to
 * whoever reports it to the authority.
 */
interface TamperDetectionService : IPlatformService {

    /**
     * @return the reason of a failure not reported yet, or null
     */
    fun getFailure(): String?

    /**
     * The failure from [getFailure] has reached the authority.
     */
    fun markAsReported()
}
