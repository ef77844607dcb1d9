package com.evdedex.infra.preferences

import android.content.Context

/**
 * Keeps a per-brand set of event strings in the log preferences file.
 */
open class EventManagerPreferences : LogPreferences() {
    companion object {
        private const val TAG = "EventManagerPreferences"
        private const val KEY_LOG_SERVICE_TYPE_EVENT_MANAGER = "log_service_type_event_manager"
    }

    /**
     * Must be called before use. Until then, every read returns null and every write is dropped.
     */
    fun init(applicationContext: Context){
        initialize(applicationContext)
    }

    /**
     * A single in-memory set is shared by all brands, so events from one brand can be written
     * under another brand's key.
     */
    var logs: HashSet<String> = HashSet()

    fun addEventToLogPreferences(event: String, brandId: String) {
        //Only load the saved logs from the preferences when the in-memory set is empty
        if (logs.isEmpty()) {
            val savedLogsFromPreferences =
                getLogsFromPreferences(buildKey(brandId, KEY_LOG_SERVICE_TYPE_EVENT_MANAGER))
            if (savedLogsFromPreferences != null && savedLogsFromPreferences.isNotEmpty()) {
                logs = HashSet(savedLogsFromPreferences)
            }
        }
        // Events are deduplicated by their exact text.
        logs.add(event)
        storeLogsInPreferences(buildKey(brandId, KEY_LOG_SERVICE_TYPE_EVENT_MANAGER), logs)
    }

    open fun fetchLogsFromPreferences(brandId: String): Set<String>? {
        return getLogsFromPreferences(buildKey(brandId, KEY_LOG_SERVICE_TYPE_EVENT_MANAGER))
    }

    /**
     * This clears the in-memory set for every brand, but only the stored set of this brand.
     */
    open fun clearLogsFromPreferences(brandId: String) {
        logs.clear()
        removeLogsFromPreferences(buildKey(brandId, KEY_LOG_SERVICE_TYPE_EVENT_MANAGER))
    }
}
