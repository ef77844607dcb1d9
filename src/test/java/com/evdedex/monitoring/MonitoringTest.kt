/*
 * Exercises MonitoringFactory against a local backend: initialisation, engagement lookup by entry
 * point, SDE reporting, and the errors returned before init, with no identities and after logout.
 * Both helpers turn the callback API into a plain return value by completing a future with either
 * the response or the MonitoringErrorType, so assertions compare against whichever arrived. The
 * factory keeps its initialised state between calls, so each test either initialises it or logs
 * out first. Infra is initialised with the application context before any factory call.
 */
package com.evdedex.monitoring

import android.os.Looper
import com.evdedex.infra.Infra
import com.evdedex.messaging.awaitMain
import com.evdedex.messaging.backend
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringInternalInitParams
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.callbacks.SdeCallback
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse
import com.evdedex.monitoring.sdk.responses.LPSdeResponse
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    private val server = backend()
    private val context = RuntimeEnvironment.getApplication()
    private val identities = listOf(LPMonitoringIdentity("c1", null))

    init {
        Infra.instance.init(context) // as the SDK's initialisation does
    }

    @After
    fun tearDown() = server.close()

    /**
     * Returns the LPEngagementResponse on success or the MonitoringErrorType on error. A success
     * delivered off the main thread fails the assertion inside the callback.
     */
    private fun engagement(params: MonitoringParams?): Any? {
        val future = CompletableFuture<Any?>()
        MonitoringFactory.getEngagement(context, identities, params, null, object : EngagementCallback {
            override fun onSuccess(lpEngagementResponse: LPEngagementResponse) {
                assertTrue(Looper.getMainLooper().isCurrentThread)
                future.complete(lpEngagementResponse)
            }
            override fun onError(errorType: MonitoringErrorType, exception: Exception?) { future.complete(errorType) }
        })
        return future.awaitMain()
    }

    /**
     * Sends an SDE for the given identities with page id "page", which the first test reads back
     * from the server's recorded report.
     */
    private fun sde(identities: List<LPMonitoringIdentity>): Any? {
        val future = CompletableFuture<Any?>()
        MonitoringFactory.sendSde(context, identities, MonitoringParams("page"), object : SdeCallback {
            override fun onSuccess(lpSdeResponse: LPSdeResponse) { future.complete(lpSdeResponse) }
            override fun onError(errorType: MonitoringErrorType, exception: Exception?) { future.complete(errorType) }
        })
        return future.awaitMain()
    }

    @Test
    fun getEngagementMatchesEntryPointsAndKeepsSession() {
        server.setService("brand", "smt", server.domain)
        server.addEngagement("brand", 11, 22, "33", "sec://home")
        server.addEngagement("brand", 44, 55, null, "sec://other")
        assertTrue(MonitoringFactory.initMonitoring(MonitoringInternalInitParams(context, "brand", "install")))

        val response = engagement(MonitoringParams(entryPoints = JSONArray().put("sec://home"))) as LPEngagementResponse
        val details = response.engagementDetailsList!!.single()
        assertEquals(listOf("11", "22", "33"), listOf(details.campaignId, details.engagementId, details.connectorId))
        assertNotNull(details.contextId)

        val report = sde(identities) as LPSdeResponse
        // The SDE report must reuse the session and visitor ids that the engagement call produced.
        assertEquals(listOf(response.sessionId, response.visitorId), listOf(report.sessionId, report.visitorId))
        assertEquals("page", server.reports["brand"]!!.single().getString("pageId"))
    }

    @Test
    fun callsFailBeforeInitWithoutIdentitiesAndAfterLogout() {
        // Logs out first so the factory starts uninitialised whatever earlier tests did; an empty
        // brand id then makes init return false.
        MonitoringFactory.logout()
        assertFalse(MonitoringFactory.initMonitoring(MonitoringInternalInitParams(context, "", "install")))
        assertEquals(MonitoringErrorType.NOT_INITIALIZED, engagement(null))
        assertTrue(MonitoringFactory.initMonitoring(MonitoringInternalInitParams(context, "brand", "install")))
        // Once initialised but given no identities, the SDE call fails with PARAMETER_MISSING
        // rather than NOT_INITIALIZED.
        assertEquals(MonitoringErrorType.PARAMETER_MISSING, sde(emptyList()))
        assertTrue(MonitoringFactory.logout())
        assertFalse(MonitoringFactory.isInitialized())
        assertEquals(MonitoringErrorType.NOT_INITIALIZED, engagement(null))
    }
}
