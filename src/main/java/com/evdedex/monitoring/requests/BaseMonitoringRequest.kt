/*
 * Holds what every monitoring call shares. MonitoringTasksExecutor fills in the domain, brand and
 * params cache. execute then takes the subclass's HTTP request and attaches the JSON body built
 * from identities, params and cached ids. It routes success to handleResponse and any failure to
 * callErrorCallback.
 */
package com.evdedex.monitoring.requests

import android.content.Context
import com.evdedex.infra.ICallback
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.LPJSONObjectBody
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.monitoring.cache.MonitoringParamsCache
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import org.json.JSONArray
import org.json.JSONObject

/**
 * A request to the monitoring server. The URL resource takes the monitoring domain, the brand and
 * the app install id; the JSON body carries {"identities": [{"sub", "iss"}], "entryPoints",
 * "engagementAttributes", "sessionId", "visitorId"}, each when known.
 */
abstract class BaseMonitoringRequest(
    val context: Context,
    private val identities: MutableList<LPMonitoringIdentity>?,
    private val monitoringParams: MonitoringParams?,
    val lpAuthenticationParams: LPAuthenticationParams?
) {
    /**
     * These stay null until MonitoringTasksExecutor.run sets them, which has to happen before
     * execute.
     */
    var domain: String? = null
    var brandId: String? = null
    var paramsCache: MonitoringParamsCache? = null

    abstract fun getRequest(): HttpRequest

    abstract fun getRequestUrl(): String

    abstract fun handleResponse(response: String)

    abstract fun callErrorCallback(monitoringErrorType: MonitoringErrorType, exception: Exception?)

    /**
     * The resource template's placeholders are filled in the order domain, brand, app install id.
     */
    fun buildRequestUrl(): String = String.format(getRequestUrl(), domain, brandId, paramsCache?.installId)

    open fun buildRequestBody(identities: MutableList<LPMonitoringIdentity>?, params: MonitoringParams?): JSONObject {
        val body = JSONObject()
        // An empty list still sends an empty "identities" array; putOpt below skips null values,
        // so unknown entry points, attributes, session or visitor ids are left out.
        identities?.let { list -> body.put("identities", JSONArray(list.map { it.toJson() })) }
        body.putOpt("entryPoints", params?.entryPoints)
        body.putOpt("engagementAttributes", params?.engagementAttributes)
        body.putOpt("sessionId", paramsCache?.sessionId)
        body.putOpt("visitorId", paramsCache?.visitorId)
        return body
    }

    fun execute() {
        val request = getRequest()
        request.body = LPJSONObjectBody(buildRequestBody(identities, monitoringParams))
        request.callback = object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                // A null response becomes "", which GetEngagementRequest's JSON parsing rejects,
                // so an empty reply or any exception in handleResponse reaches callErrorCallback
                // as REQUEST_ERROR instead of escaping the callback.
                try {
                    handleResponse(value.orEmpty())
                } catch (e: Exception) {
                    callErrorCallback(MonitoringErrorType.REQUEST_ERROR, e)
                }
            }

            override fun onError(exception: Exception?) = callErrorCallback(MonitoringErrorType.REQUEST_ERROR, exception)
        }
        HttpHandler.execute(request)
    }
}
