/*
 * Builds CipherWrapper instances that are already initialised, so callers can use doFinal, iv or
 * the stream helpers at once. Being open, it can be subclassed to supply other CipherWrapper
 * types.
 */
package com.evdedex.infra.controller

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.spec.AlgorithmParameterSpec

import javax.crypto.NoSuchPaddingException

/**
 * Factory method for CipherWrapper objects.
 */
open class CipherWrapperFactory {
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    open fun createCipherWrapper(transformation: String,
                                 opmode: Int,
                                 key: Key?,
                                 params: AlgorithmParameterSpec?): CipherWrapper {
        // Any exception from Cipher.getInstance or Cipher.init propagates, and no wrapper is
        // returned.
        return CipherWrapper(transformation, opmode, key, params).init()
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    open fun createCipherWrapper(transformation: String,
                                 opmode: Int,
                                 key: Key?): CipherWrapper {
        // Without parameters, the wrapper takes the two-argument Cipher.init path.
        return CipherWrapper(transformation, opmode, key).init()
    }
}
