/*
 * Sends a PUT request to the send-SDE URL taken from string resources, with the base request body
 * plus the page id when one is set. On success it parses the response, copies the session and
 * visitor ids into the shared params cache, and then reports an LPSdeResponse through the
 * callback. Success and error callbacks are both posted to the main thread.
 */
package com.evdedex.monitoring.requests

import android.content.Context
import android.text.TextUtils
import com.evdedex.infra.network.http.request.HttpPutRequest
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.lp_monitoring_sdk.R
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.model.EngagementWithSession
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.callbacks.SdeCallback
import com.evdedex.monitoring.sdk.responses.LPSdeResponse
import org.json.JSONObject

class SendSdeRequest(
    context: Context,
    identities: MutableList<LPMonitoringIdentity>?,
    monitoringParams: MonitoringParams?,
    val callback: SdeCallback
) : BaseMonitoringRequest(context, identities, monitoringParams, null) {

    override fun getRequest(): HttpRequest {
        return HttpPutRequest(buildRequestUrl())
    }

    /**
     * Returns the send sde url
     */
    override fun getRequestUrl(): String = context.resources.getString(R.string.send_sde_url)

    override fun handleResponse(response: String) {
        // The ids are written to the cache before the callback is posted, so the cache already
        // holds them when the caller is notified.
        val sdeResponse = EngagementWithSession(response)
        sdeResponse.sessionId.apply {
            paramsCache?.sessionId = this
        }

        sdeResponse.visitorId.apply {
            paramsCache?.visitorId = this
        }

        // Posting means the callback runs on the main thread, whatever thread handled the
        // response.
        MonitoringFactory.monitoring.postOnMainThread(Runnable {
            callback.onSuccess(LPSdeResponse(sdeResponse))
        })
    }

    /**
     * Adds the page id to the base request body when one is set
     */
    override fun buildRequestBody(
        identities: MutableList<LPMonitoringIdentity>?,
        params: MonitoringParams?
    ): JSONObject {
        val body = super.buildRequestBody(identities, params)
        // TextUtils.isEmpty treats null and "" alike, so in either case the body gets no pageId
        // key.
        if (!TextUtils.isEmpty(params?.pageId)) {
            body.put(KEY_PAGE_ID, params?.pageId)
        }
        return body
    }

    companion object {
        private const val KEY_PAGE_ID = "pageId"
    }

    override fun callErrorCallback(
        monitoringErrorType: MonitoringErrorType,
        exception: Exception?
    ) {
        // Errors are posted the same way as success, so callers get both outcomes on the main
        // thread.
        MonitoringFactory.monitoring.postOnMainThread(Runnable {
            this.callback.onError(monitoringErrorType, exception)
        })
    }
}
