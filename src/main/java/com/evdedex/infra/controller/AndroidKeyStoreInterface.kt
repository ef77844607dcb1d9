/*
 * Manages two keys under fixed aliases in the platform key store. An AES-GCM key is made once by
 * createKeystoreAESKeyIfNecessary and read back by secretKey. An RSA pair is made on the first
 * legacy key request, and its public key encrypts a freshly generated AES key returned as Base64.
 * keyStore is lateinit, so loadKeystore, which the creating methods and clear call first, must run
 * before the accessors; clear deletes both aliases.
 */
package com.evdedex.infra.controller

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * AndroidInterface over the platform key store ("AndroidKeyStore"): an AES key for the database
 * and preferences, and an RSA key pair that wraps a legacy AES key.
 */
class AndroidKeyStoreInterface(private val cipherWrapperFactory: CipherWrapperFactory = CipherWrapperFactory()) : AndroidInterface {
    companion object {
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val AES_ALIAS = "lp_aes_key"
        private const val RSA_ALIAS = "lp_rsa_key"
        private const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
        private const val PURPOSES = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    }

    private lateinit var keyStore: KeyStore

    override fun loadKeystore() {
        // AndroidKeyStore takes no input stream; load(null) only opens it.
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
    }

    /**
     * Reloads first and returns if the alias exists, so repeated calls keep one key.
     */
    override fun createKeystoreAESKeyIfNecessary() {
        loadKeystore()
        if (keystoreContainsAlias(AES_ALIAS)) return
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE).apply {
            // GCM needs no padding, hence ENCRYPTION_PADDING_NONE.
            init(KeyGenParameterSpec.Builder(AES_ALIAS, PURPOSES)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
        }.generateKey()
    }

    /**
     * Once generateKeyPair is called, the pair is stored under RSA_ALIAS, with a certificate valid
     * from start to end, for PKCS1 padding as RSA_TRANSFORMATION uses.
     */
    override fun initKeyPairGenerator(start: Calendar, end: Calendar): KeyPairGenerator =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE).apply {
            initialize(KeyGenParameterSpec.Builder(RSA_ALIAS, PURPOSES)
                .setCertificateNotBefore(start.time)
                .setCertificateNotAfter(end.time)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build())
        }

    /**
     * The cast throws if RSA_ALIAS holds no private key entry, so this needs the pair made first.
     */
    override fun getKeystoreEntry(): KeyStore.PrivateKeyEntry =
        keyStore.getEntry(RSA_ALIAS, null) as KeyStore.PrivateKeyEntry

    override fun getPublicKey(): PublicKey = getKeystoreEntry().certificate.publicKey

    /**
     * Reads without reloading, so keyStore must already be loaded.
     */
    override fun secretKey(): SecretKey = keyStore.getKey(AES_ALIAS, null) as SecretKey

    override fun keystoreContainsAlias(alias: String): Boolean = keyStore.containsAlias(alias)

    /**
     * A new random AES key, encrypted with the key pair's public key (made on first use), in
     * Base64.
     */
    override fun generateLegacyAesEncryptionKey(): String {
        loadKeystore()
        if (!keystoreContainsAlias(RSA_ALIAS)) {
            val start = Calendar.getInstance()
            // The pair's certificate is valid for 30 years from now.
            val end = (start.clone() as Calendar).apply { add(Calendar.YEAR, 30) }
            initKeyPairGenerator(start, end).generateKeyPair()
        }
        // Generated outside the key store, so its encoded bytes can be read and wrapped.
        val aesKey = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES).generateKey().encoded
        val out = ByteArrayOutputStream()
        // out is read only after use has closed the stream written with the key bytes.
        cipherWrapperFactory.createCipherWrapper(RSA_TRANSFORMATION, Cipher.ENCRYPT_MODE, getPublicKey())
            .createCipherOutputStream(out).use { it.write(aesKey) }
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    override fun clear() {
        loadKeystore()
        keyStore.deleteEntry(AES_ALIAS)
        keyStore.deleteEntry(RSA_ALIAS)
    }
}
