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
     * The set of the brand last written to.
     */
    var logs: HashSet<String> = HashSet()

    fun addEventToLogPreferences(event: String, brandId: String) {
        //Load the saved logs of this brand from the preferences
        logs = HashSet(getLogsFromPreferences(buildKey(brandId, KEY_LOG_SERVICE_TYPE_EVENT_MANAGER)).orEmpty())
        // Events are deduplicated by their exact text.
        logs.add(event)
        storeLogsInPreferences(buildKey(brandId, KEY_LOG_SERVICE_TYPE_EVENT_MANAGER), logs)
    }

    open fun fetchLogsFromPreferences(brandId: String): Set<String>? {
        return getLogsFromPreferences(buildKey(brandId, KEY_LOG_SERVICE_TYPE_EVENT_MANAGER))
    }

    /**
     * Clears the stored set of this brand and the in-memory set.
     */
    open fun clearLogsFromPreferences(brandId: String) {
        logs.clear()
        removeLogsFromPreferences(buildKey(brandId, KEY_LOG_SERVICE_TYPE_EVENT_MANAGER))
    }
}
