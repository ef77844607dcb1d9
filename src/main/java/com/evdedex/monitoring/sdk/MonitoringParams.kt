package com.evdedex.monitoring.sdk

import org.json.JSONArray

/**
 * Optional inputs for monitoring requests; every field defaults to null and may be omitted.
 */
data class MonitoringParams(
    /**
     * Identifier of the page
     */
    val pageId: String? = null,

    /**
     * List of entry points
     */
    val entryPoints: JSONArray? = null,

    /**
     * List of engagement attributes
     */
    val engagementAttributes: JSONArray? = null,


    )
