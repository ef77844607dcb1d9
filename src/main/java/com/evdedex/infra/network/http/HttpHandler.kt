/*
 * Turns each HttpRequest into an OkHttp call and opens WebSockets, all from one lazily created
 * client. When pinning keys are given, a derived client pins them for the target host. Results
 * arrive on OkHttp's background threads: the body string goes to onSuccess; a connection failure,
 * a pin mismatch or a non-2xx status goes to onError.
 */
package com.evdedex.infra.network.http

import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.request.HttpRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.IOException

/**
 * Runs HttpRequests in the background and reports the response body to the request's callback;
 * a failed connection, a pinning mismatch or a non-2xx status reaches onError. Opens WebSockets.
 */
object HttpHandler {
    private const val TAG = "HttpHandler"
    private const val PIN_PREFIX = "sha256/"

    /**
     * Created on first use. Clients derived from it with newBuilder share its connection pool and
     * dispatcher.
     */
    private val client by lazy { OkHttpClient() }

    /**
     * Null or empty keys reuse the shared client as is. Otherwise a new client is built for this
     * call, and each key is pinned for this host only, with "sha256/" added when it is missing;
     * for example, "abc=" becomes "sha256/abc=".
     */
    private fun client(host: String, keys: List<String>?) = if (keys.isNullOrEmpty()) client else client.newBuilder().certificatePinner(
        CertificatePinner.Builder().apply { keys.forEach { add(host, if (it.startsWith(PIN_PREFIX)) it else PIN_PREFIX + it) } }.build()
    ).build()

    /** Opens a WebSocket (wss://) with the Bearer [token], pinned like the requests; its events reach [listener]. */
    fun openWebSocket(url: String, token: String?, keys: List<String>?, listener: WebSocketListener): WebSocket {
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        return client(request.url.host, keys).newWebSocket(request, listener)
    }

    /**
     * Returns at once. A URL that does not parse, a bad media type or a method and body that do
     * not match (a GET with a body, or a POST without one) throws inside the try and reaches
     * onError on the caller's thread.
     */
    fun execute(request: HttpRequest) {
        val callback = request.callback
        try {
            val url = request.url.toHttpUrl()
            val builder = Request.Builder().url(url)
            request.headers.forEach { (name, value) -> builder.addHeader(name, value) }
            builder.method(request.method, request.body?.let { it.bytes.toRequestBody(it.contentType.toMediaType()) })
            client(url.host, request.certificatePinningKeys).newCall(builder.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LPLog.w(TAG, "${request.method} failed", e)
                    callback?.onError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response after the body has been read in full, so the body is
                    // there for both the success path and the error path.
                    val body = response.use { it.body?.string() }
                    // isSuccessful means a 2xx status; a 404, for example, becomes an IOException
                    // reading "HTTP 404: " followed by the body.
                    if (response.isSuccessful) callback?.onSuccess(body)
                    else callback?.onError(IOException("HTTP ${response.code}: $body"))
                }
            })
        } catch (e: Exception) {
            LPLog.e(TAG, "Bad request", e)
            callback?.onError(e)
        }
    }
}
