/*
 * Robolectric tests against a stub event backend that accepts the auth token "token". While no
 * domain is set, tracked events are only stored per brand in preferences. Once a domain is set,
 * the next tracked event uploads everything stored in one request, and a successful upload empties
 * the store. kept reads the stored events, and waitUntil polls for the asynchronous upload to
 * finish.
 */
package com.evdedex.infra.analytics

import android.content.Context
import com.evdedex.infra.ICallback
import com.evdedex.infra.PushUnregisterType
import com.evdedex.infra.analytics.events.LPAnalyticsFacade
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.network.http.requests.EventManagerRequest
import com.evdedex.infra.preferences.AuthPreferences
import com.evdedex.infra.preferences.EventManagerPreferences
import com.evdedex.stubs.AndroidKeyStoreStub
import com.evdedex.stubs.MessagingBackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AnalyticsServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MessagingBackendStub("token").apply { trustCertificate() }
    private val service = AnalyticsService(context).apply { setBrandId("brand") }
    private val facade = LPAnalyticsFacade(service)
    private val version = LPAPIVersion("5.0")

    /**
     * The key store stub and the stored token must be in place before anything is tracked, because
     * uploads send the brand's stored token.
     */
    init {
        AndroidKeyStoreStub.install()
        AuthPreferences.getInstance(context).apply {
            setPreferenceDelegate(context.getSharedPreferences("lp_auth_shared_pref", Context.MODE_PRIVATE))
            setAuthToken("brand", "token")
        }
    }

    @After
    fun tearDown() = server.close()

    /**
     * A fresh preferences object each time reads what is stored now. orEmpty turns a brand with
     * nothing stored into an empty list.
     */
    private fun kept(brand: String = "brand") = EventManagerPreferences().apply { init(context) }.fetchLogsFromPreferences(brand).orEmpty().map { JSONObject(it) }

    /**
     * Polls every 20 ms and fails with "timed out" after 10 s.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun loggedEventsAreKeptPerBrandAndUploadedInOneRequest() {
        // No domain is set yet, so both events are only stored.
        facade.trackInit(version, 120L, null)
        facade.trackReconnect(version, "brand", LPAuthenticationType.AUTH, null)
        assertEquals(2, kept().size)

        service.eventManagerDomain = server.domain
        // This third event triggers the upload of all three.
        facade.trackCheckAgentID("brand", null)
        waitUntil { kept().isEmpty() }

        assertEquals(1, server.requestCount.get())
        // Sorted by time, since the order the server received them is not relied on.
        val events = server.events("brand").sortedBy { it.getLong("time") }
        assertEquals(listOf("initialize", "reconnect", "check_agent_id"), events.map { it.getString("name") })
        assertEquals(context.packageName, events[0].getString("appId"))
        assertEquals("5.0", events[0].getJSONObject("properties").getString("api_version"))
        assertEquals("AUTH", events[1].getJSONObject("properties").getString("auth_type"))
    }

    @Test
    fun eventsOfTwoBrandsAreKeptApart() {
        facade.trackInit(version, 120L, null)
        // The brand changes between the two events, so each event is stored under its own brand.
        service.setBrandId("other")
        facade.trackInit(version, 120L, null)
        assertEquals(listOf("brand"), kept().map { it.getString("brandId") })
        assertEquals(listOf("other"), kept("other").map { it.getString("brandId") })
    }

    @Test
    fun logoutEventLeavesOutEmptyOptionalProperties() {
        // A null push type and an empty error are both left out, leaving four properties.
        facade.trackLogout(version, "brand", 10L, true, false, null, "")
        assertEquals(setOf("api_version", "execution_time", "has_app_id", "force_logout"),
            kept().single().getJSONObject("properties").keys().asSequence().toSet())

        facade.trackLogout(version, "brand", 10L, true, false, PushUnregisterType.AGENT, "failed")
        // The second logout is told apart from the first by its six properties.
        val properties = kept().map { it.getJSONObject("properties") }.single { it.length() == 6 }
        assertEquals("AGENT", properties.getString("push_unregister_type"))
        assertEquals("failed", properties.getString("error"))
    }

    @Test
    fun failedUploadKeepsTheEvents() {
        // The stub rejects this token, so the upload fails and the event stays stored.
        AuthPreferences.getInstance(context).setAuthToken("brand", "expired")
        service.eventManagerDomain = server.domain
        facade.trackCheckAgentID("brand", null)
        waitUntil { server.requestCount.get() == 1 }

        AuthPreferences.getInstance(context).setAuthToken("brand", "token")
        // uploading is private, so it is read by reflection while holding the service's monitor.
        val uploading = AnalyticsService::class.java.getDeclaredField("uploading").apply { isAccessible = true }
        waitUntil { !synchronized(service) { uploading.getBoolean(service) } } // the failed upload has ended
        facade.trackResolveConversation("brand", null)
        waitUntil { kept().isEmpty() }
        // The earlier event, which failed, arrives together with the new one, so a failed upload
        // keeps what it could not send.
        assertEquals(listOf("check_agent_id", "resolve_conversation"), server.events("brand").map { it.getString("name") }.sorted())
    }

    @Test
    fun emptyEventListSendsNothing() {
        val calls = AtomicInteger()
        val done = CountDownLatch(1)
        val callback = object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) { calls.incrementAndGet(); done.countDown() }
            override fun onError(exception: Exception?) { calls.incrementAndGet(); done.countDown() }
        }
        // Only the second request reaches the server. The latch waits for its single callback.
        EventManagerRequest(server.domain, "brand", "token", emptyList(), null, callback).execute()
        EventManagerRequest(server.domain, "brand", "token", listOf(JSONObject().put("name", "x")), null, callback).execute()

        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(1, server.requestCount.get())
        // One callback in total means the request with an empty list called neither onSuccess nor
        // onError.
        assertEquals(1, calls.get())
    }
}
