/*
 * Wraps a javax.crypto Cipher: the transformation, mode, key and optional parameters are set
 * first, then init must be called before doFinal, iv or the stream helpers, which all read the
 * lateinit cipher. init creates the Cipher only on its first call but reinitialises it on every
 * call, so changing the public fields and calling init again re-keys the same wrapper.
 */
package com.evdedex.infra.controller

import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.spec.AlgorithmParameterSpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Wrapper for javax.crypto.Cipher
 * Simplifies usage and trying to minimize call to Cipher's methods by using lazy evaluation.
 */
open class CipherWrapper(var transformation: String, // "algorithm/mode/padding" or "algorithm/“
                         var opmode: Int,            //   ENCRYPT_MODE / DECRYPT_MODE
                         var key: Key?) {            // SecretKey/PrivateKey

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var cipher: Cipher

    var mParams: AlgorithmParameterSpec? = null  // AlgorithmParameterSpec

    constructor(transformation: String,
                opmode: Int,
                key: Key?,
                params: AlgorithmParameterSpec?): this(transformation, opmode, key) {
        mParams = params
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    open fun init(): CipherWrapper {
        // Lazy cipher instance
        if (!::cipher.isInitialized) {
            cipher = Cipher.getInstance(transformation)
        }

        // When mParams is null, an IV needed for encryption is generated by the cipher and can be
        // read back through iv().
        mParams?.let {
            cipher.init(opmode, key, it)
        } ?: cipher.init(opmode, key)

        return this
    }

    @Throws(IllegalBlockSizeException::class, BadPaddingException::class)
    open fun doFinal(data: ByteArray): ByteArray {
        return cipher.doFinal(data)
    }

    open fun iv(): ByteArray {
        return cipher.iv
    }

    open fun createCipherInputStream(encryptedKey: String): CipherInputStream {
        // The string is Base64-decoded with DEFAULT flags, so the stream yields the cipher's
        // output for the raw bytes, decrypted when opmode is DECRYPT_MODE.
        val bytes = Base64.decode(encryptedKey, Base64.DEFAULT)

        val bais = ByteArrayInputStream(bytes)
        return CipherInputStream(bais, cipher)
    }

    /**
     * Bytes written are transformed into the given buffer; the final block is written only when
     * the stream is closed.
     */
    open fun createCipherOutputStream(byteArrayOutputStream: ByteArrayOutputStream): CipherOutputStream {
        return CipherOutputStream(byteArrayOutputStream, cipher)
    }
}
