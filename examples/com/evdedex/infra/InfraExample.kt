/*
 * Runs one Robolectric test that exercises the infra library from start to finish. It installs a
 * key store replacement, starts a local messaging backend that the device is made to trust, caches
 * a consumer for brand-1 in AuthPreferences and reads it back. It then points an AnalyticsService
 * at the backend's domain and sends two events through LPAnalyticsFacade. The backend is closed by
 * use when the block ends, so every step that needs it stays inside that block, and results are
 * printed rather than asserted.
 */
package com.evdedex.infra

import android.content.Context
import com.evdedex.infra.analytics.AnalyticsService
import com.evdedex.infra.analytics.LPAPIVersion
import com.evdedex.infra.analytics.events.LPAnalyticsFacade
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.model.Consumer
import com.evdedex.infra.preferences.AuthPreferences
import com.evdedex.stubs.AndroidKeyStoreStub
import com.evdedex.stubs.MessagingBackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host's part: the device's key store (stand-in), a backend (stand-in) whose certificate the
 * device trusts, a signed-in consumer cached encrypted, then two analytics events uploaded.
 */
@RunWith(RobolectricTestRunner::class)
class InfraExample {
    @Test
    fun run() {
        AndroidKeyStoreStub.install()
        val context: Context = RuntimeEnvironment.getApplication()
        MessagingBackendStub("consumer-token").use { backend ->
            backend.trustCertificate()

            val auth = AuthPreferences.getInstance(context)
            val params = LPAuthenticationParams(LPAuthenticationType.AUTH).setAuthKey("auth-code")
            auth.setCachedConsumer("brand-1", Consumer(params, "brand-1", "consumer-1", "consumer-1", "consumer-token"))
            // Dumps the whole lp_auth_shared_pref preferences file, so the printed map shows what
            // setCachedConsumer actually wrote for brand-1.
            println("Stored in preferences: " + context.getSharedPreferences("lp_auth_shared_pref", 0).all)
            val consumer = auth.getCachedConsumer("brand-1")
            println("Read back: $consumer, auth key ${consumer?.lpAuthenticationParams?.authKey}, auth type ${auth.getCurrentAuthType("brand-1")}")

            val service = AnalyticsService(context).apply {
                setBrandId("brand-1")
                eventManagerDomain = backend.domain
            }
            val facade = LPAnalyticsFacade(service)
            facade.trackInit(LPAPIVersion("5.0"), 85L, null)
            facade.trackGetSDKVersion("brand-1", "5.0.0")
            val end = System.currentTimeMillis() + 10_000
            // Uploads are asynchronous, so this polls every 50 ms until brand-1 has at least two
            // events or 10 seconds pass; on timeout it prints whatever did arrive instead of
            // failing.
            while (backend.events("brand-1").size < 2 && System.currentTimeMillis() < end) Thread.sleep(50)
            println("Event manager received ${backend.requestCount.get()} request(s):")
            backend.events("brand-1").forEach { println("  $it") }
        }
    }
}
