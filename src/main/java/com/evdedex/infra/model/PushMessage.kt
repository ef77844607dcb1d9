package com.evdedex.infra.model

import com.evdedex.infra.CampaignInfo
import org.json.JSONObject

/**
 * A push message as cached by PushMessagePreferences. JSON: {"campaignId", "engagementId",
 * "contextId", "transactionId", "expirationTime" (ms), optional "messageEvent" object}; it always
 * carries an outbound campaign.
 */
class PushMessage(json: JSONObject) {
    /**
     * getLong throws JSONException when campaignId, engagementId or expirationTime is missing, so
     * such an entry fails to parse.
     */
    val campaignInfo = CampaignInfo(json.getLong("campaignId"), json.getLong("engagementId"),
        json.optString("contextId").ifEmpty { null }, null, null, null, true)
    /**
     * A missing key gives "" from optString, which becomes null.
     */
    val transactionId: String? = json.optString("transactionId").ifEmpty { null }
    val messageEvent: JSONObject? = json.optJSONObject("messageEvent")
    private val expirationTime = json.getLong("expirationTime")

    /**
     * Strictly later: at the exact expiration millisecond the message still counts as live.
     */
    val isExpired: Boolean get() = System.currentTimeMillis() > expirationTime
}
