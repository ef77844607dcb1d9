package com.evdedex.infra.controller

import com.evdedex.infra.utils.EncryptionVersion

/**
 * The encryption the app applies to the rows it stores.
 */
object DBEncryptionService {
    /**
     * The version handed to DBEncryptionHelper; VERSION_1 means AES/GCM there.
     */
    val appEncryptionVersion: EncryptionVersion = EncryptionVersion.VERSION_1
}
