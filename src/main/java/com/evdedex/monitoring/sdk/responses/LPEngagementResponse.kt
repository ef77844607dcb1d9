package com.evdedex.monitoring.sdk.responses

import com.evdedex.monitoring.model.EngagementDetails
import com.evdedex.monitoring.model.EngagementWithSession

/**
 * Response carrying engagement details
 *
 * [pageId] Identifier of the page
 * [sessionId] The session ID
 * [visitorId] The visitor ID
 * [engagementDetailsList] list of engagements
 */
class LPEngagementResponse internal constructor(
        pageId: String,
        sessionId: String? = null,
        visitorId: String? = null,
        var engagementDetailsList: List<EngagementDetails>? = null) : LPSdeResponse(pageId = pageId, sessionId = sessionId, visitorId = visitorId) {


    /**
     * Carries the engagement details list over as well as the ids that the base response holds.
     */
    constructor(engagementWithSession: EngagementWithSession)
            : this(pageId = engagementWithSession.pageId,
            sessionId = engagementWithSession.sessionId,
            visitorId = engagementWithSession.visitorId,
            engagementDetailsList = engagementWithSession.engagementDetailsList)

    /**
     * Extends the base text with the engagement details so both show in one log line.
     */
    override fun toString(): String {
        return "pageId=$pageId, sessionId=$sessionId, visitorId=$visitorId, engagementDetails=$engagementDetailsList"
    }
}
