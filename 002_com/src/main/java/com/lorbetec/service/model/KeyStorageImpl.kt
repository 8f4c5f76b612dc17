/*
 * Keeps one login key cached in memory and stores it as bytes under a fixed property key in the
 * universal storage service, using the V1 archive-key serializer. getLoginKey loads and
 * deserializes the stored key on first read. saveLoginKey updates the cache and writes the key
 * through to storage. clearLoginKey removes the stored property and empties the cache.
 */
package com.lorbetec.service.model

import com.renrilin.archive.key.ArchiveKeyAbstractFactory
import com.renrilin.archive.key.ArchiveKeyVersion
import com.renrilin.archive.key.IArchiveKey
import com.renrilin.archive.key.IArchiveKeySerializer
import com.renrilin.kotlin.getOrNull
import com.renrilin.service.storage.UniversalStorageService
import jakarta.inject.Inject

class KeyStorageImpl @Inject constructor(
    private val universalStorageService: UniversalStorageService
) : KeyStorage {
    private var loginKey: IArchiveKey? = null

    override fun getLoginKey(): IArchiveKey? {
        // If the property is absent or the read fails, the cache stays null, so the next call
        // tries storage again.
        if (loginKey == null) {
            universalStorageService.getPropertyBytes("018f8300-3ef5-7e5f-955b-853b9e5ecaf8").getOrNull()?.let {
                val factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1)
                val serializer: IArchiveKeySerializer = factory.createArchiveKeySerializer()
                String(it).let { loginKey = serializer.deserialize(it) }
            }
        }
        return loginKey
    }

    override fun saveLoginKey(key: IArchiveKey) {
        // Saving the key that is already cached skips the storage write.
        if (loginKey != null && key == loginKey) {
            return
        }
        loginKey = key
        val factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1)
        val serializer: IArchiveKeySerializer = factory.createArchiveKeySerializer()
        serializer.serialize(key).let { universalStorageService.setPropertyBytes("018f8300-3ef5-7e5f-955b-853b9e5ecaf8", it.toByteArray()) }
    }

    override fun clearLoginKey() {
        universalStorageService.removeProperty("018f8300-3ef5-7e5f-955b-853b9e5ecaf8")
        loginKey = null
    }
}
