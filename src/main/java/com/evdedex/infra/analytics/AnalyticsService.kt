package com.evdedex.infra.analytics

import android.content.Context
import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.requests.EventManagerRequest
import com.evdedex.infra.preferences.AuthPreferences
import com.evdedex.infra.preferences.EventManagerPreferences
import org.json.JSONObject

/**
 * Takes the SDK's analytics events, tags them with the brand and the app set on it, keeps them
 * per brand (EventManagerPreferences) and uploads the kept events of the brand in one
 * EventManagerRequest, with the brand's auth token. What was uploaded leaves the kept set, and what
 * was logged meanwhile is uploaded next; after a failed upload the events stay for the next one.
 */
class AnalyticsService(appContext: Context?) {
    companion object {
        private const val TAG = "AnalyticsService"
    }

    /**
     * Host (and port) of the event manager; nothing is uploaded while it is unset.
     */
    var eventManagerDomain: String? = null

    private val preferences = EventManagerPreferences()
    private var appContext: Context? = null
    private var brandId: String? = null
    /**
     * At most one upload at a time. It is set and cleared only under the object's lock:
     * logUserEvent and uploaded are synchronized, and upload is only called from them.
     */
    private var uploading = false

    init {
        setAppContext(appContext)
    }

    fun setBrandId(brandId: String?) {
        this.brandId = brandId
    }

    fun setAppContext(context: Context?) {
        // A null context, or one without an application context, leaves the previous one in place.
        context?.applicationContext?.let {
            appContext = it
            preferences.init(it)
        }
    }

    @Synchronized
    fun logUserEvent(event: AnalyticsEvent) {
        val brand = brandId
        // Events logged before a brand is set are dropped, not kept for later.
        if (brand.isNullOrEmpty()) {
            LPLog.w(TAG, "No brand set: event ${event.name} dropped")
            return
        }
        val json = event.toJson()
            .put("brandId", brand)
            .put("appId", appContext?.packageName)
            .put("time", System.currentTimeMillis())
        // Stored before uploading, so the event is kept when the upload is skipped or fails.
        preferences.addEventToLogPreferences(json.toString(), brand)
        upload(brand)
    }

    private fun upload(brand: String) {
        val authPreferences = appContext?.let { AuthPreferences.getInstance(it) } ?: return
        val token = authPreferences.getAuthToken(brand, null)
        // A snapshot of the stored events. Only these are removed after success, so events logged
        // during the upload stay.
        val events = preferences.fetchLogsFromPreferences(brand)?.toSet()
        // With no domain, no token, no events, or an upload already running, nothing is sent and
        // the events stay stored.
        if (uploading || eventManagerDomain.isNullOrEmpty() || token.isNullOrEmpty() || events.isNullOrEmpty()) return
        uploading = true
        // Null when no consumer is cached for the brand.
        val pinningKeys = authPreferences.getCachedConsumer(brand)?.lpAuthenticationParams?.certificatePinningKeys
        EventManagerRequest(eventManagerDomain, brand, token, events.map { JSONObject(it) }, pinningKeys,
            object : ICallback<String, Exception> {
                override fun onSuccess(value: String?) = uploaded(brand, events)

                // An empty set only clears the flag and keeps every event. No retry follows until
                // the next logged event.
                override fun onError(exception: Exception?) = uploaded(brand, emptySet())
            }).execute()
    }

    @Synchronized
    private fun uploaded(brand: String, sent: Set<String>) {
        uploading = false
        if (sent.isEmpty()) return
        // Example: stored {a, b, c}, sent {a, b}, so left is {c}. The stored set is rewritten as
        // left, and c is uploaded at once.
        val left = preferences.fetchLogsFromPreferences(brand).orEmpty() - sent
        preferences.clearLogsFromPreferences(brand)
        left.forEach { preferences.addEventToLogPreferences(it, brand) }
        if (left.isNotEmpty()) upload(brand)
    }
}
