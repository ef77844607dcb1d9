package com.evdedex.infra.controller

import android.annotation.TargetApi
import android.os.Build

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PublicKey
import java.security.UnrecoverableEntryException
import java.util.Calendar

import javax.crypto.SecretKey

/**
 * Key store operations behind an interface so the platform key store can be swapped out.
 */
interface AndroidInterface {
    /**
     * This method generate encryption key using AndroidKeyStore
     * More information about AndroidKeyStore: https://developer.android.com/training/articles/keystore.html
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun createKeystoreAESKeyIfNecessary()

    /**
     * Loads the platform key store; call before the entry, key or alias lookups.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun loadKeystore()

    /**
     * This method generate encryption key using AndroidKeyStore
     * More information about AndroidKeyStore: https://developer.android.com/training/articles/keystore.html
     * @param start Start of when the key validity is for signing/verifying
     * @param end End of when the key validity is for signing/verifying
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun initKeyPairGenerator(start: Calendar, end: Calendar): KeyPairGenerator

    /**
     * This method loading encryption key using AndroidKeyStore and returns PrivateKeyEntry
     * @returns KeyStore.PrivateKeyEntry
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableEntryException::class)
    fun getKeystoreEntry(): KeyStore.PrivateKeyEntry

    /**
     * This methods loads Publics Key from keystore
     * @return PublicKey
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableEntryException::class)
    fun getPublicKey(): PublicKey

    /**
     * This methods loads SecretKey from keystore
     * @return SecretKey
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun secretKey(): SecretKey

    /**
     * This methods returns if android keystore contains an alias
     * @return True if keystore contains alias false o.w.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Throws(KeyStoreException::class)
    fun keystoreContainsAlias(alias: String): Boolean

    /**
     * When Lib is used in legacy mode a key password will be used to encrypt data.
     */
    fun generateLegacyAesEncryptionKey(): String

    /**
     * Clear keystore data
     */
    fun clear()
}
