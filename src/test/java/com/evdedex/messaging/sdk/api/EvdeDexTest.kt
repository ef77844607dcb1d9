package com.evdedex.messaging.sdk.api

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.evdedex.api.EvdeDexCallbackImpl
import com.evdedex.api.sdk.LPConversationData
import com.evdedex.infra.CampaignInfo
import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.InitEvdeDexProperties
import com.evdedex.infra.MonitoringInitParams
import com.evdedex.infra.PushType
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.callbacks.InitEvdeDexCallBack
import com.evdedex.infra.preferences.AuthPreferences
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.awaitMain
import com.evdedex.messaging.backend
import com.evdedex.messaging.commands.pusher.PusherHelper
import com.evdedex.messaging.model.AgentData
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.api.EvdedexMonitoring
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class EvdeDexTest {
    private val brand = "brand"
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The engagement that backend() adds has campaign 11, engagement 22 and context "33", which
     * the monitoring test reads back.
     */
    private val server = backend(brand, "acCdnDomain", "pusher", "smt", "idp")
    private val events = CopyOnWriteArrayList<String>()
    private val recorder = object : EvdeDexCallbackImpl() {
        // check throws when a callback runs off the main thread, and the event is then never
        // added. A callback on the wrong thread therefore surfaces as a waitFor timeout.
        fun add(event: String) = check(Looper.getMainLooper().isCurrentThread).also { events.add(event) }
        override fun onConnectionChanged(isConnected: Boolean) = add("connected=$isConnected")
        override fun onAgentTyping(agentIsTyping: Boolean) = add("typing=$agentIsTyping")
        override fun onAgentDetailsChanged(agentData: AgentData?) = add("agent=${agentData?.nickName}")
        override fun onConversationStarted(convData: LPConversationData) = add("started")
        override fun onConversationResolved(convData: LPConversationData) = add("resolved by ${convData.closeReason}")
        override fun onTokenExpired() = add("expired")
        override fun onCsatSubmitted(conversationId: String?, starRating: Int) = add("csat=$starRating")
        override fun onCsatSkipped() = add("csat skipped")
        override fun onError(taskType: TaskType, errorMessage: String?) = add("error $taskType")
    }

    init {
        // Auth preferences and the pusher cache outlive a test instance, so both are cleared
        // before each test to keep consumers and counts from leaking across.
        AuthPreferences.getInstance(context).clearAll()
        PusherHelper.cleanup()
    }

    @After
    fun tearDown() = server.close()

    private fun init(brandId: String) = CompletableFuture<String>().also {
        EvdeDex.initialize(context, InitEvdeDexProperties(brandId, "app", MonitoringInitParams("install"), object : InitEvdeDexCallBack {
            override fun onInitSucceed() { it.complete("ok") }
            override fun onInitFailed(e: Exception) { it.complete(e.message) }
        }))
    }.awaitMain()

    /**
     * Unlike the pusher tests, this completes with the exception itself, so a failure can be
     * asserted with "is Exception".
     */
    private fun <T> call(block: (ICallback<T, Exception>) -> Unit) = CompletableFuture<Any?>().also {
        block(object : ICallback<T, Exception> {
            override fun onSuccess(value: T) { it.complete(value) }
            override fun onError(exception: Exception?) { it.complete(exception) }
        })
    }.awaitMain()

    private fun waitFor(vararg expected: String) {
        val end = System.currentTimeMillis() + 10_000
        // containsAll ignores order and extra events, so calls that fire in either order can be
        // awaited together. The wait is limited to 10 seconds.
        while (!events.containsAll(expected.toList()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The failure message lists both the expected strings and the events actually seen.
        assertTrue("${expected.toList()} in $events", events.containsAll(expected.toList()))
        events.clear()
    }

    private fun connected(): com.evdedex.messaging.controller.ConversationController {
        assertEquals("ok", init(brand))
        EvdeDex.setCallback(recorder)
        // The !! fails the test at once if initialization left no conversation controller.
        return EvdeDex.conversation!!
    }

    @Test
    fun initFailsWithoutBrandAndEngagementBecomesCampaign() {
        // An empty brand fails with this message, and a later valid init still succeeds.
        assertEquals("brandId and appId are required", init(""))
        assertEquals("ok", init(brand))
        assertTrue(EvdeDex.getSDKVersion().isNotEmpty())
        val future = CompletableFuture<Any>()
        EvdedexMonitoring.getEngagement(context, listOf(LPMonitoringIdentity("c", null)), MonitoringParams(null, JSONArray("[\"sec://help\"]"), null),
            object : EngagementCallback {
                override fun onSuccess(lpEngagementResponse: LPEngagementResponse) { future.complete(lpEngagementResponse) }
                override fun onError(errorType: MonitoringErrorType, exception: Exception?) { future.complete(errorType) }
            })
        val response = future.awaitMain() as LPEngagementResponse
        val details = response.engagementDetailsList!!.single()
        // The engagement ids arrive as strings and are converted to longs, giving 11 and 22 from
        // the backend's engagement.
        val campaign = CampaignInfo(details.campaignId.toLong(), details.engagementId.toLong(), details.contextId, details.connectorId,
            response.sessionId, response.visitorId)
        assertEquals(listOf(11L, 22L), listOf(campaign.campaignId, campaign.engagementId))
    }

    @Test
    fun unauthConversationFromFirstMessageToCsat() {
        val conversation = connected()
        conversation.connect(LPAuthenticationParams(LPAuthenticationType.UN_AUTH))
        waitFor("connected=true")
        // An unauthenticated sign-in yields a consumer id starting with "U"; the authenticated one
        // below starts with "A".
        assertTrue(Infra.instance.consumerManager.activeConsumer!!.consumerId!!.startsWith("U"))
        conversation.sendMessage("hi", CampaignInfo(11, 22, "ctx", null, "S1", "V1"))
        waitFor("started")
        // The campaign passed with the first message reaches the backend's copy of the
        // conversation, as campaignId 11.
        assertEquals(11, server.conversation(brand)!!.getJSONObject("campaignInfo").getInt("campaignId"))
        // clearHistory returns false while a conversation is open; after resolution below it
        // returns true.
        assertFalse(EvdeDex.clearHistory())

        server.agentJoin(brand, "Ann")
        server.agentTyping(brand, true)
        waitFor("agent=Ann", "typing=true")
        server.agentSend(brand, "hello")
        server.agentSend(brand, "how can I help?")
        server.resolve(brand)
        waitFor("resolved by AGENT")
        assertEquals(listOf("hi", "hello", "how can I help?"), conversation.getMessages().map { it.message })
        // The count is 2, matching the two agent messages sent after "hi".
        assertEquals(2, call<Int> { EvdeDex.getUnreadMessagesCount("app", null, it) })
        SQLiteDatabase.openDatabase(context.getDatabasePath("lp_messages.db").path, null, 0).use { db ->
            db.rawQuery("SELECT text FROM messages WHERE brandId = ?", arrayOf(brand)).use { assertTrue(it.moveToFirst()); assertNotEquals("hi", it.getString(0)) }
        }

        conversation.sendCsat(5)
        waitFor("csat=5")
        // A rating of 5 is recorded on the backend as csatRate 5.
        assertEquals(5, server.conversation(brand)!!.getJSONObject("csat").getInt("csatRate"))
        conversation.sendMessage("again", null)
        waitFor("started")
        server.resolve(brand)
        waitFor("resolved by AGENT")
        // A rating of 0 is reported as skipped, and the backend records a null rate with status
        // SKIPPED.
        conversation.sendCsat(0)
        waitFor("csat skipped")
        val skipped = server.conversation(brand)!!.getJSONObject("csat")
        assertEquals(listOf<Any>(JSONObject.NULL, "SKIPPED"), listOf(skipped.get("csatRate"), skipped.get("status")))
        assertTrue(EvdeDex.clearHistory())
        assertEquals(0, conversation.getMessages().size)
    }

    @Test
    fun authExchangesKeyThroughConnectorAndTokensExpire() {
        // A type-2 "getCode" connector lets the auth code below be exchanged during step-up.
        server.addConnector(brand, 2, JSONObject().put("jsMethodName", "getCode"))
        val conversation = connected()
        conversation.connect(LPAuthenticationParams(LPAuthenticationType.AUTH).setAuthKey(server.issueAuthCode("alice")).apply { performStepUp = true })
        waitFor("connected=true")
        val alice = Infra.instance.consumerManager.activeConsumer!!.consumerId!!
        assertTrue(alice.startsWith("A"))

        server.expireTokens()
        // Expiring tokens on the backend gives both a token-expired callback and a disconnect.
        waitFor("expired", "connected=false")
        EvdeDex.reconnect(LPAuthenticationParams().setAuthKey(server.issueAuthCode("alice")))
        waitFor("connected=true")
        // A new code for the same subject reconnects to the same consumer id.
        assertEquals(alice, Infra.instance.consumerManager.activeConsumer!!.consumerId)

        EvdeDex.reconnect(LPAuthenticationParams().setAuthKey(server.issueAuthCode("alice", -1)))
        // A code issued with -1 fails sign-in, and another expiry is reported.
        waitFor("error SIGN_IN", "expired")
    }

    @Test
    fun registersPusherAfterSigningInAndReportsFailures() {
        connected()
        assertEquals(null, call<Void?> { EvdeDex.registerLPPusher(brand, "app", "fcm-1", PushType.FCM, LPAuthenticationParams(), it) })
        val consumer = Infra.instance.consumerManager.activeConsumer!!.consumerId!!
        // The backend stored the FCM token for this consumer and app, which confirms the
        // registration used the signed-in consumer.
        assertEquals("fcm-1", server.registeredToken(brand, consumer, "app"))

        val other = "brand2"
        listOf("acCdnDomain", "pusher", "idp").forEach { server.setService(other, it, server.domain) }
        val refused = LPAuthenticationParams(LPAuthenticationType.AUTH).setAuthKey("unknown")
        // The second brand has services but the key "unknown" is refused, so registration ends in
        // an error.
        assertTrue(call<Void?> { EvdeDex.registerLPPusher(other, "app", "fcm-2", PushType.FCM, refused, it) } is Exception)
    }
}
