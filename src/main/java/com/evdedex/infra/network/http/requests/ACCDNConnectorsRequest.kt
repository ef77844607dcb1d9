/*
 * Builds the connectors URL from the domain and brand id, applies the pinning keys and runs the
 * request through HttpHandler.
 */
package com.evdedex.infra.network.http.requests

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest

/**
 * Fetches the account's connectors (a JSON array) from the connectors service.
 */
class ACCDNConnectorsRequest(
    private val domain: String?,
    private val brandId: String?,
    private val certificatePinningKeys: List<String>?,
    private val callback: ICallback<String?, Exception>
) : Command {
    override fun execute() {
        val request = HttpGetRequest("https://$domain/api/account/$brandId/configuration/le-connectors/all-connectors")
        request.setCertificatePinningKeys(certificatePinningKeys)
        // Only relays the result: the body string and any error reach the caller unchanged, so
        // parsing the JSON array and handling its errors is left to the caller.
        request.callback = object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) = callback.onSuccess(value)
            override fun onError(exception: Exception?) = callback.onError(exception)
        }
        HttpHandler.execute(request)
    }
}
