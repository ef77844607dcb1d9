/*
 * Reads and writes one private shared preferences file, prefixing every key with the brand id so
 * brands never share a value: brand "b1" with key "token" is stored as "b1:token".
 */
package com.evdedex.infra.managers

import android.content.Context
import com.evdedex.infra.Infra

/**
 * The SDK's per-brand settings, kept in shared preferences under "<brandId>:<key>".
 */
class PreferenceManager private constructor() {
    private val prefs get() = Infra.instance.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * apply writes to disk in the background, but a read right after it already sees the new
     * value.
     */
    fun setBooleanValue(key: String, brandId: String, value: Boolean) = prefs.edit().putBoolean("$brandId:$key", value).apply()

    fun getStringValue(key: String, brandId: String, defaultValue: String?): String? = prefs.getString("$brandId:$key", defaultValue)

    fun setStringValue(key: String, brandId: String, value: String?) = prefs.edit().putString("$brandId:$key", value).apply()

    companion object {
        const val FILE_NAME = "lp_preferences"
        private val instance = PreferenceManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
