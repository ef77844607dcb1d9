/*
 * Keeps string sets of log entries in one private SharedPreferences file, each under a key built
 * from a service type and a brand id. initialize must run before anything else: until then the
 * store is null, writes do nothing and reads return null.
 */
package com.evdedex.infra.preferences

import android.content.Context
import android.content.SharedPreferences
import com.evdedex.infra.log.LPLog

open class LogPreferences {
    companion object {
        private const val TAG = "LogPreferences"
        const val LP_LOG_SHARED_PREF_FILENAME = "lp_log_shared_pref"
    }

    private var preferences: SharedPreferences? = null

    fun initialize(applicationContext: Context) {
        // Later calls keep the first store, so repeat calls change nothing.
        if (preferences == null) {
            LPLog.i(TAG, "Initializing log preferences....")
            preferences =
                applicationContext.getSharedPreferences(
                    LP_LOG_SHARED_PREF_FILENAME,
                    Context.MODE_PRIVATE
                )
        }
    }
    fun storeLogsInPreferences(key: String, logs: HashSet<String>) {
        LPLog.d(TAG, "Storing logs in preferences")
        // The given set replaces any set already stored under the key.
        preferences?.edit()?.putStringSet(key, logs)?.apply()
    }

    fun getLogsFromPreferences(key: String): Set<String>? {
        LPLog.d(TAG, "Return logs from preferences")
        return preferences?.getStringSet(key, null)
    }

    fun removeLogsFromPreferences(key: String) {
        LPLog.d(TAG, "Clear logs from preferences for a key: {$key}")
        preferences?.edit()?.remove(key)?.apply()
    }

    /**
     * For example, brand "b1" and type "t" give "t::b1".
     */
    fun buildKey(brandId: String, logServiceType: String): String = "$logServiceType::$brandId"

    fun clearAll() {
        LPLog.d(TAG, "Clear all logs from preferences")
        preferences?.edit()?.clear()?.apply()
    }
}
