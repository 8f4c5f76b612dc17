package com.lorbetec.service.model

import com.renrilin.archive.key.IArchiveKey

/**
 * Keeps this computer's login key.
 */
interface KeyStorage {
    /**
     * @return the stored key, or null when there is none
     */
    fun getLoginKey(): IArchiveKey?

    fun saveLoginKey(key: IArchiveKey)

    fun clearLoginKey()
}
