package com.ixrerex.commons.utils

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object FileUtil {
    /**
     * Writes the data encrypted with the AES key (AES/GCM): a 12-byte IV, then the ciphertext.
     */
    fun saveToFile(data: ByteArray, file: File, key: ByteArray) {
        // A fresh random IV for every write; GCM must never reuse an IV under the same key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // doFinal appends the 16-byte tag, so the file is 28 bytes longer than the data. The key
        // must be 16, 24 or 32 bytes, or init throws.
        file.writeBytes(iv + cipher.doFinal(data))
    }
}
