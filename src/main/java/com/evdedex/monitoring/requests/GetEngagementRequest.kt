/*
 * Fetches engagements with a POST to the URL formatted from the get_engagement_url resource. It
 * writes the returned session and visitor ids into the shared params cache so later request bodies
 * carry them. It reports success and failure to the callback through the monitoring main-thread
 * poster.
 */
package com.evdedex.monitoring.requests

import android.content.Context
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.lp_monitoring_sdk.R
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.model.EngagementWithSession
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse

/**
 * Asks the monitoring server (POST) for the engagements of the entry points, keeps the session and
 * visitor ids it gives, and answers on the main thread.
 */
class GetEngagementRequest(
    context: Context,
    identities: MutableList<LPMonitoringIdentity>?,
    monitoringParams: MonitoringParams?,
    lpAuthenticationParams: LPAuthenticationParams?,
    val callback: EngagementCallback
) : BaseMonitoringRequest(context, identities, monitoringParams, lpAuthenticationParams) {

    override fun getRequest(): HttpRequest = HttpPostRequest(buildRequestUrl())

    override fun getRequestUrl(): String = context.resources.getString(R.string.get_engagement_url)

    override fun handleResponse(response: String) {
        // Parsing comes first, so a malformed response throws before the cache is touched and the
        // old ids stay in place.
        val engagement = EngagementWithSession(response)
        // Both ids are overwritten even when absent, so the next request's body then omits them.
        paramsCache?.sessionId = engagement.sessionId
        paramsCache?.visitorId = engagement.visitorId
        MonitoringFactory.monitoring.postOnMainThread(Runnable { callback.onSuccess(LPEngagementResponse(engagement)) })
    }

    /**
     * Also receives CSDS_ERROR from the executor and REQUEST_ERROR from execute.
     */
    override fun callErrorCallback(monitoringErrorType: MonitoringErrorType, exception: Exception?) {
        MonitoringFactory.monitoring.postOnMainThread(Runnable { callback.onError(monitoringErrorType, exception) })
    }
}
