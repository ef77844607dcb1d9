/*
 * Sends a batch of JSON events for one account as a single authorized POST, run as a Command
 * through execute. execute turns messages into one JSON array body, builds the URL from domain and
 * accountId, adds a bearer token and the pinning keys, and hands the request to HttpHandler. The
 * response reaches the optional callback through a wrapper that logs it first.
 */
package com.evdedex.infra.network.http.requests

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.LPJSONArrayBody
import com.evdedex.infra.network.http.request.HttpPostRequest
import org.json.JSONArray
import org.json.JSONObject

class EventManagerRequest(
    val domain: String?,
    val accountId: String,
    val token: String,
    val messages: List<JSONObject>?,
    val certificates: List<String>?,
    val callback: ICallback<String, Exception>?
) : Command {

    companion object {
        private const val TAG = "EventManagerRequest"
        private const val EVENT_MANAGER_URL = "https://%s/api/account/%s/events"
    }
    override fun execute() {
        // When messages is null or empty, no request is made and the callback is not called; only
        // a warning is logged.
        if(!messages.isNullOrEmpty())
        {
            val jsonArray = JSONArray()
            messages.forEach { event ->
                LPLog.d(TAG, "sending event: $event")
                jsonArray.put(event);
            }

            val url = String.format(EVENT_MANAGER_URL, domain, accountId)
            val httpRequest = HttpPostRequest(url)
            httpRequest.addHeader("Authorization", "Bearer $token")
            httpRequest.setBody(LPJSONArrayBody(jsonArray))
            httpRequest.setCertificatePinningKeys(certificates)
            httpRequest.setCallback(object : ICallback<String, Exception> {
                override fun onSuccess(response: String?) {
                    LPLog.i(TAG, "Successfully uploaded report to event manager.")
                    callback?.onSuccess(response)
                }

                override fun onError(respException: Exception?) {
                    LPLog.i(TAG, "Error uploading report to event manager.", respException)
                    callback?.onError(respException)
                }
            })
            HttpHandler.execute(httpRequest)
        }
        else
        {
            LPLog.w(TAG, "Domain or Message is empty. Did not send log to event manager.")
        }
    }
}
