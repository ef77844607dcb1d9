/*
 * Fetches an account's base URIs and parses them into a service to domain map before handing it to
 * the caller. Transport errors, non-2xx statuses and parse failures all end in the caller's
 * onError.
 */
package com.evdedex.infra.network.http.requests

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import org.json.JSONObject

/**
 * Asks the CSDS server for an account's service domains: {"baseURIs": [{"service", "baseURI"}]}
 * becomes a service to domain map.
 */
class CSDSRequest(
    private val domain: String?,
    private val brandId: String?,
    private val certificatePinningKeys: List<String>?,
    private val callback: ICallback<HashMap<String, String>?, Exception>
) : Command {
    override fun execute() {
        val request = HttpGetRequest("https://$domain/csdr/account/$brandId/service/baseURI.json?version=1.0")
        request.setCertificatePinningKeys(certificatePinningKeys)
        request.callback = object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                // Any parse problem, such as a missing "baseURIs" array or an entry without
                // "service", fails the whole reply, so no partial map is ever delivered.
                val map = try {
                    val uris = JSONObject(value.orEmpty()).getJSONArray("baseURIs")
                    HashMap<String, String>().apply {
                        // A service listed twice keeps its last baseURI, because put overwrites
                        // the earlier one.
                        for (i in 0 until uris.length()) uris.getJSONObject(i).let { put(it.getString("service"), it.getString("baseURI")) }
                    }
                } catch (e: Exception) {
                    // Returning here keeps onSuccess from being called after a parse error.
                    return callback.onError(e)
                }
                callback.onSuccess(map)
            }

            override fun onError(exception: Exception?) = callback.onError(exception)
        }
        HttpHandler.execute(request)
    }
}
