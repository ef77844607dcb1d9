/*
 * Sends one brand's monitoring requests. Each request gets the brand and the shared params cache.
 * It then runs at once if the monitoring domain is already known. Otherwise it runs after a CSDS
 * lookup, whose "smt" entry becomes the domain kept for later calls.
 */
package com.evdedex.monitoring.connection

import android.content.Context
import com.evdedex.infra.ICallback
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.network.http.requests.CSDSRequest
import com.evdedex.lp_monitoring_sdk.R
import com.evdedex.monitoring.cache.MonitoringParamsCache
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.requests.BaseMonitoringRequest
import com.evdedex.monitoring.requests.GetEngagementRequest
import com.evdedex.monitoring.requests.SendSdeRequest
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.callbacks.SdeCallback

/**
 * Runs monitoring requests: finds the monitoring domain ("smt") from CSDS once, then sends.
 */
class MonitoringTasksExecutor(
    private val brandId: String,
    private val applicationContext: Context,
    private val paramsCache: MonitoringParamsCache
) {
    /**
     * Volatile so that a domain stored from the CSDS callback is seen by later callers on other
     * threads; calls made before the first lookup answers each start their own lookup.
     */
    @Volatile
    private var domain: String? = null

    /**
     * Both entry points copy the identities into a new mutable list; null identities stay null, so
     * the request body leaves out the "identities" key.
     */
    fun runEngagementTask(
        lpAuthenticationParams: LPAuthenticationParams?,
        identities: List<LPMonitoringIdentity>?,
        monitoringParams: MonitoringParams?,
        callback: EngagementCallback
    ) = run(GetEngagementRequest(applicationContext, identities?.toMutableList(), monitoringParams, lpAuthenticationParams, callback))

    fun runSendSdeTask(identities: List<LPMonitoringIdentity>, monitoringParams: MonitoringParams?, callback: SdeCallback) =
        run(SendSdeRequest(applicationContext, identities.toMutableList(), monitoringParams, callback))

    private fun run(request: BaseMonitoringRequest) {
        // These are set before execute because buildRequestUrl and buildRequestBody read the brand
        // and the cache.
        request.brandId = brandId
        request.paramsCache = paramsCache
        domain?.let {
            request.domain = it
            return request.execute()
        }
        val csdsDomain = applicationContext.getString(R.string.csds_url)
        CSDSRequest(csdsDomain, brandId, null, object : ICallback<HashMap<String, String>?, Exception> {
            override fun onSuccess(value: HashMap<String, String>?) {
                // A lookup that succeeds without "smt" fails the request as CSDS_ERROR and leaves
                // the domain unset, so the next call asks CSDS again.
                val smt = value?.get("smt") ?: return request.callErrorCallback(MonitoringErrorType.CSDS_ERROR, Exception("No monitoring domain"))
                domain = smt
                request.domain = smt
                request.execute()
            }

            override fun onError(exception: Exception?) = request.callErrorCallback(MonitoringErrorType.CSDS_ERROR, exception)
        }).execute()
    }
}
