/*
 * Parses a monitoring response string into its page, session and visitor ids and its list of
 * offered engagements.
 */
package com.evdedex.monitoring.model

import org.json.JSONObject

/**
 * One engagement the monitoring server offers.
 */
data class EngagementDetails(val campaignId: String, val engagementId: String, val contextId: String?, val connectorId: String?)

/**
 * A monitoring response: {"pageId", "sessionId", "visitorId", optional "engagementDetails":
 * [{"campaignId", "engagementId", "contextId", "connectorId"}]}.
 */
class EngagementWithSession(response: String) {
    private val json = JSONObject(response)
    val pageId: String = json.getString("pageId")
    /**
     * A missing or empty id becomes null, so a response without one clears that id from the params
     * cache in GetEngagementRequest.
     */
    val sessionId: String? = json.optString("sessionId").ifEmpty { null }
    val visitorId: String? = json.optString("visitorId").ifEmpty { null }
    /**
     * An absent "engagementDetails" gives null and an empty array gives an empty list; a missing
     * pageId, campaignId or engagementId makes the constructor throw JSONException.
     */
    val engagementDetailsList: List<EngagementDetails>? = json.optJSONArray("engagementDetails")?.let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.map {
            EngagementDetails(it.getString("campaignId"), it.getString("engagementId"),
                it.optString("contextId").ifEmpty { null }, it.optString("connectorId").ifEmpty { null })
        }
    }
}
