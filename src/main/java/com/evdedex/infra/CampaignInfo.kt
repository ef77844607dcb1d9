package com.evdedex.infra

/**
 * The campaign and engagement a conversation belongs to, with the monitoring context, session and
 * visitor ids; outbound campaigns come from a push message.
 */
class CampaignInfo @JvmOverloads @Throws(BadArgumentException::class) constructor(
    val campaignId: Long?,
    val engagementId: Long?,
    val contextId: String?,
    val connectorId: String?,
    val sessionId: String?,
    val visitorId: String?,
    val isOutboundCampaign: Boolean = false
) {
    init {
        // Both ids are required; a null one throws. For Java callers it is a checked exception
        // through @Throws. The other fields may stay null.
        if (campaignId == null || engagementId == null) throw BadArgumentException("campaignId and engagementId are required")
    }

    override fun toString() = "CampaignInfo(campaignId=$campaignId, engagementId=$engagementId, contextId=$contextId, " +
            "connectorId=$connectorId, sessionId=$sessionId, visitorId=$visitorId, outbound=$isOutboundCampaign)"
}
