/*
 * Stores per-brand authentication data in one private SharedPreferences file, encrypting string
 * values with DBEncryptionHelper version 1 before writing and decrypting them on read. Each value
 * sits under a key made from a field name and the brand id, so each brand's values stay apart
 * within the file. setCachedConsumer writes or removes a whole consumer through one editor, and
 * getCachedConsumer rebuilds it from those same keys. setAuthToken shares the token key with the
 * cached consumer. The instance is a process-wide singleton, and setPreferenceDelegate can swap
 * the backing store afterwards.
 */
package com.evdedex.infra.preferences

import android.content.Context
import android.content.SharedPreferences
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.controller.DBEncryptionHelper
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.Consumer
import com.evdedex.infra.utils.EncryptionVersion

/**
 * Holds the authentication data (tokens, consumer details and authentication params) per brand.
 * The data in this file is encrypted
 */
class AuthPreferences private constructor(applicationContext: Context) {
    companion object {
        private const val TAG = "AuthPreferences"
        /**
         * Created lazily on the first getInstance call; the context passed on later calls is
         * ignored.
         */
        private var instance: AuthPreferences? = null
        fun getInstance(context: Context): AuthPreferences {
            if (instance == null) {
                instance = AuthPreferences(context)
            }
            return instance!!
        }

        private const val LP_AUTH_SHARED_PREF_FILENAME = "lp_auth_shared_pref"
        private const val KEY_ACCOUNT_UN_AUTH_TOKEN = "account_un_auth_token"
        private const val KEY_CONSUMER_ID = "consumer_id"
        private const val KEY_ORIGINAL_CONSUMER_ID = "original_consumer_id"
        private const val KEY_LP_TOKEN = "lp_token"
        private const val KEY_AUTH_TYPE = "auth_type"
        private const val KEY_IDP_DOMAIN = "idp_domain"
        private const val OLD_KEY_IDP_DOMAIN = "idp"
        private const val KEY_CURRENT_AUTH_TYPE = "current_auth_type"
        private const val KEY_AUTH_KEY = "auth_key"
        private const val KEY_HOST_APP_JWT = "host_app_jwt"
        private const val KEY_HOST_APP_REDIRECT_URI = "host_app_redirect_uri"
        private const val KEY_PINNING_KEYS = "pinning_keys"
    }

    /**
     * Nullable so setPreferenceDelegate can replace or clear it; while it is null, every setter
     * and clearAll does nothing.
     */
    private var preferences: SharedPreferences? = applicationContext.getSharedPreferences(
        LP_AUTH_SHARED_PREF_FILENAME, Context.MODE_PRIVATE
    )

    /**
     * Replaces the backing store for all later calls, for example with a test double; data in the
     * old store is not copied over.
     */
    fun setPreferenceDelegate(prefs: SharedPreferences?) {
        preferences = prefs
    }

    fun setUnAuthToken(brandId: String?, value: String?) {
        // The outer apply is Kotlin's scope function; the inner Editor.apply is what writes the
        // encrypted value.
        preferences?.edit()?.apply {
            putString(
                buildKey(KEY_ACCOUNT_UN_AUTH_TOKEN, brandId), DBEncryptionHelper.encrypt(
                    EncryptionVersion.VERSION_1,
                    value
                )
            )?.apply()
        }
    }

    /**
     * The default goes through getString and is then decrypted like a stored value, so it comes
     * back as decrypt's result rather than unchanged.
     */
    fun getUnAuthToken(brandId: String?, defaultValue: String?): String? {
        return DBEncryptionHelper.decrypt(
            EncryptionVersion.VERSION_1, preferences?.getString(
                buildKey(KEY_ACCOUNT_UN_AUTH_TOKEN, brandId), defaultValue
            )
        )
    }
    /**
     * Writes the same key that setCachedConsumer uses for the consumer's token, so it changes the
     * token that getCachedConsumer returns.
     */
    fun setAuthToken(brandId: String?, value: String?) {
        preferences?.edit()?.apply {
            putString(
                buildKey(KEY_LP_TOKEN, brandId), DBEncryptionHelper.encrypt(
                    EncryptionVersion.VERSION_1,
                    value
                )
            )?.apply()
        }
    }

    fun getAuthToken(brandId: String?, defaultValue: String?): String? {
        return DBEncryptionHelper.decrypt(
            EncryptionVersion.VERSION_1, preferences?.getString(
                buildKey(KEY_LP_TOKEN, brandId), defaultValue
            )
        )
    }

    /**
     * Falls back to SIGN_UP when nothing is stored, when the store is null, or when fromStorageVal
     * maps the stored int to null. This key is written only for a consumer with params and is
     * never removed by setCachedConsumer, so it keeps the last type after a consumer is cleared.
     */
    fun getCurrentAuthType(brandId: String?): LPAuthenticationType {
        return LPAuthenticationType.fromStorageVal(
            preferences?.getInt(buildKey(KEY_CURRENT_AUTH_TYPE, brandId),LPAuthenticationType.SIGN_UP.storageVal) ?: LPAuthenticationType.SIGN_UP.storageVal) ?: LPAuthenticationType.SIGN_UP
    }

    /**
     * Save the current consumer Helper.
     *
     * @param consumer, the current consumer to be saved, null for remove it
     */
    fun setCachedConsumer(brandId: String, consumer: Consumer?) {
        // One editor gathers every put and remove, and the single apply at the end makes them
        // visible together.
        val edit = preferences?.edit()
        if (consumer == null) {
            // Clearing removes the consumer and its params but leaves the un-auth token and the
            // current auth type in place.
            edit?.remove(buildKey(KEY_CONSUMER_ID, brandId))
                ?.remove(buildKey(KEY_ORIGINAL_CONSUMER_ID, brandId))
                ?.remove(buildKey(KEY_LP_TOKEN, brandId))
                ?.remove(buildKey(KEY_AUTH_TYPE, brandId))
                ?.remove(buildKey(KEY_AUTH_KEY, brandId))
                ?.remove(buildKey(KEY_HOST_APP_JWT, brandId))
                ?.remove(buildKey(KEY_HOST_APP_REDIRECT_URI, brandId))
                ?.remove(buildKey(KEY_PINNING_KEYS, brandId))

        } else {
            // Ids and the token are encrypted one by one; getCachedConsumer later needs both
            // consumerId and lpToken to be non-empty to return a consumer.
            edit?.putString(
                buildKey(KEY_CONSUMER_ID, brandId), DBEncryptionHelper.encrypt(
                    EncryptionVersion.VERSION_1,
                    consumer.consumerId
                )
            )
                ?.putString(
                    buildKey(KEY_ORIGINAL_CONSUMER_ID, brandId),
                    DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, consumer.originalConsumerId)
                )
                ?.putString(
                    buildKey(KEY_LP_TOKEN, brandId),
                    DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, consumer.lpToken)
                )
            if (consumer.lpAuthenticationParams != null) {
                // The auth type is stored as a plain int under two keys: KEY_AUTH_TYPE marks that
                // params exist, and KEY_CURRENT_AUTH_TYPE feeds getCurrentAuthType.
                edit?.putInt(
                    buildKey(KEY_AUTH_TYPE, brandId),
                    consumer.lpAuthenticationParams!!.authType.storageVal
                )
                    ?.putInt(
                        buildKey(KEY_CURRENT_AUTH_TYPE, brandId),
                        consumer.lpAuthenticationParams!!.authType.storageVal
                    )
                    ?.putString(
                        buildKey(KEY_AUTH_KEY, brandId),
                        DBEncryptionHelper.encrypt(
                            EncryptionVersion.VERSION_1,
                            consumer.lpAuthenticationParams!!.authKey
                        )
                    )
                    ?.putString(
                        buildKey(KEY_HOST_APP_JWT, brandId),
                        DBEncryptionHelper.encrypt(
                            EncryptionVersion.VERSION_1,
                            consumer.lpAuthenticationParams!!.hostAppJWT
                        )
                    )
                    ?.putString(
                        buildKey(KEY_HOST_APP_REDIRECT_URI, brandId),
                        DBEncryptionHelper.encrypt(
                            EncryptionVersion.VERSION_1,
                            consumer.lpAuthenticationParams!!.hostAppRedirectUri
                        )
                    )

                // Each pinning key is encrypted separately and stored as a set, so order is lost
                // and equal encrypted values collapse into one entry.
                val certificatePinningKeys: MutableSet<String> = HashSet()
                for (certificatePinningKey in consumer.lpAuthenticationParams!!.certificatePinningKeys) {
                    certificatePinningKeys.add(
                        DBEncryptionHelper.encrypt(
                            EncryptionVersion.VERSION_1,
                            certificatePinningKey
                        )
                    )
                }
                // putStringSet replaces any earlier set for this brand, so keys from a previous
                // consumer do not linger.
                edit?.putStringSet(buildKey(KEY_PINNING_KEYS, brandId), certificatePinningKeys)
            } else {
                // Without params, those of a previous consumer must not stay with this one.
                edit?.remove(buildKey(KEY_AUTH_TYPE, brandId))
                    ?.remove(buildKey(KEY_AUTH_KEY, brandId))
                    ?.remove(buildKey(KEY_HOST_APP_JWT, brandId))
                    ?.remove(buildKey(KEY_HOST_APP_REDIRECT_URI, brandId))
                    ?.remove(buildKey(KEY_PINNING_KEYS, brandId))
            }
        }
        edit?.apply()
    }

    /**
     * Get the saved consumer.
     */
    fun getCachedConsumer(brandId: String?): Consumer? {
        // A null or blank brand id returns null at once, before any key is built.
        if (brandId.isNullOrBlank()) return null
        val params: LPAuthenticationParams?
        params = if (preferences?.contains(buildKey(KEY_AUTH_TYPE, brandId)) == true) {
            val authenticationType = LPAuthenticationType.fromStorageVal(
                preferences?.getInt(
                    buildKey(KEY_AUTH_TYPE, brandId),
                    LPAuthenticationType.SIGN_UP.storageVal
                ) ?: LPAuthenticationType.SIGN_UP.storageVal
            )
            val lpAuthenticationParams = LPAuthenticationParams(authenticationType)
            lpAuthenticationParams.authKey = DBEncryptionHelper.decrypt(
                EncryptionVersion.VERSION_1, preferences?.getString(
                    buildKey(
                        KEY_AUTH_KEY, brandId
                    ), ""
                )
            )
            lpAuthenticationParams.hostAppJWT = DBEncryptionHelper.decrypt(
                EncryptionVersion.VERSION_1, preferences?.getString(
                    buildKey(KEY_HOST_APP_JWT, brandId),""
                )
            )
            lpAuthenticationParams.setHostAppRedirectUri(
                DBEncryptionHelper.decrypt(
                    EncryptionVersion.VERSION_1, preferences?.getString(
                        buildKey(KEY_HOST_APP_REDIRECT_URI, brandId),""
                    )
                )
            )
            // An absent set yields an empty HashSet, so no pinning keys are added.
            val certificatePinningKeys = preferences?.getStringSet(buildKey(
                KEY_PINNING_KEYS, brandId),HashSet()) ?: HashSet()
            for (certificatePinningKey in certificatePinningKeys) {
                lpAuthenticationParams.addCertificatePinningKey(
                    DBEncryptionHelper.decrypt(
                        EncryptionVersion.VERSION_1,
                        certificatePinningKey
                    )
                )
            }
            lpAuthenticationParams
        } else null
        // A null decrypt result becomes "", so each id and the token below are non-null strings.
        val consumerId = DBEncryptionHelper.decrypt(
            EncryptionVersion.VERSION_1, preferences?.getString(
                buildKey(KEY_CONSUMER_ID, brandId), ""
            )
        ) ?: ""

        val originalId = DBEncryptionHelper.decrypt(
            EncryptionVersion.VERSION_1, preferences?.getString(
                buildKey(KEY_ORIGINAL_CONSUMER_ID, brandId),""
            )
        ) ?: ""

        val lpToken = DBEncryptionHelper.decrypt(
            EncryptionVersion.VERSION_1, preferences?.getString(
                buildKey(KEY_LP_TOKEN, brandId), ""
            )
        ) ?: ""

        // Both consumerId and lpToken must be non-empty; a missing original id only yields an
        // empty originalConsumerId.
        return if (consumerId.isNotEmpty() && lpToken.isNotEmpty())
            Consumer(
                lpAuthenticationParams = params,
                brandId = brandId,
                consumerId = consumerId,
                originalConsumerId = originalId,
                lpToken = lpToken
            )
        else null
    }

    /**
     * Joins the field name and brand with two literal dollar signs, so KEY_LP_TOKEN and brand "b1"
     * give "lp_token$$b1", and a null brand gives "lp_token$$null".
     */
    private fun buildKey(prefKey: String, brandId: String?): String = "$prefKey$$$brandId"

    /**
     * Clears every key in the auth file for all brands at once, including un-auth tokens.
     */
    fun clearAll() {
        LPLog.d(TAG, "clearAll: Clearing all data of Auth preferences")
        preferences?.edit()?.clear()?.apply()
    }
}
