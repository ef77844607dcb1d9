/*
 * Drives HttpHandler end to end against a MessagingBackendStub server over HTTPS. Each test builds
 * a request, and run adds a bearer header, attaches a callback and executes the request, then
 * blocks until the callback fires. The first test depends on its order: the POST stores a JSON
 * array that the following GET reads back. Failures are checked on whatever object reached
 * onError.
 */
package com.evdedex.infra.network.http

import com.evdedex.infra.ICallback
import com.evdedex.infra.network.http.body.LPJSONArrayBody
import com.evdedex.infra.network.http.body.LPJSONObjectBody
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.network.http.request.HttpPutRequest
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.stubs.MessagingBackendStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException

@RunWith(RobolectricTestRunner::class)
class HttpHandlerTest {
    /**
     * One server per test instance. trustCertificate is applied at construction so that calls to
     * server.domain can complete the TLS handshake, and tearDown closes the server after each
     * test.
     */
    private val server = MessagingBackendStub("token").apply { trustCertificate() }
    private val url = "https://${server.domain}/api/account/brand/events"

    @After
    fun tearDown() = server.close()

    /** Runs the request; the response body, or the exception that reached onError. */
    private fun run(request: HttpRequest, token: String = "token"): Any? {
        // Both callbacks complete the same future, so the caller gets either the String body or
        // the Exception and must cast or type-check it. get waits at most 10 seconds and throws
        // TimeoutException if neither callback fires.
        val result = CompletableFuture<Any?>()
        request.addHeader("Authorization", "Bearer $token")
        request.callback = object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) { result.complete(value) }
            override fun onError(exception: Exception?) { result.complete(exception) }
        }
        HttpHandler.execute(request)
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun executesRequestsWithHeadersBodiesAndPinning() {
        val post = HttpPostRequest(url).apply { body = LPJSONArrayBody(JSONArray().put(JSONObject().put("name", "a"))) }
        // The POST response reports how many elements it received: one for the one-object array.
        assertEquals(1, JSONObject(run(post) as String).getInt("received"))

        // The pin given here is the server's own, so this GET is expected to succeed and return
        // the element posted just above.
        val get = HttpGetRequest(url).apply { setCertificatePinningKeys(listOf(server.pin)) }
        assertEquals("a", JSONArray(run(get) as String).getJSONObject(0).getString("name"))
    }

    @Test
    fun errorsReachOnError() {
        val rejected = run(HttpPutRequest(url).apply { body = LPJSONObjectBody(JSONObject()) }, token = "wrong")
        // A wrong bearer token is expected to come back through onError as an exception whose text
        // contains HTTP 401. The text is also the assertion message, so a failure shows what
        // actually arrived.
        assertTrue(rejected.toString(), rejected.toString().contains("HTTP 401"))

        // This key is not server.pin, so pinning is expected to reject the server and deliver
        // SSLPeerUnverifiedException to onError instead of a body.
        val otherPin = HttpGetRequest(url).apply { setCertificatePinningKeys(listOf("A".repeat(43) + "=")) }
        assertTrue(run(otherPin) is SSLPeerUnverifiedException)
    }
}
