package com.evdedex.monitoring.sdk.responses

import com.evdedex.monitoring.model.EngagementWithSession

/**
 * Response to a send SDE request
 * [pageId] Identifier of the page
 * [sessionId] The session ID
 * [visitorId] The visitor ID
 */
open class LPSdeResponse internal constructor(
        var pageId: String,
        val sessionId: String? = null,
        val visitorId: String? = null) {

    /**
     * Copies the page, session and visitor ids from a parsed engagement response.
     */
    constructor(engagementWithSession: EngagementWithSession)
            : this(
            pageId = engagementWithSession.pageId,
            sessionId = engagementWithSession.sessionId,
            visitorId = engagementWithSession.visitorId)

    /**
     * Used for logging; nulls print as "null".
     */
    override fun toString(): String {
        return "pageId=$pageId, sessionId=$sessionId, visitorId=$visitorId"
    }
}
