/*
 * Exercises the public EvdeDex and EvdedexMonitoring entry points in sequence against a local
 * backend set up with four service names. SDK callbacks are recorded as text in a list, and
 * waitFor blocks until an entry with a given prefix appears, idling the main looper so callbacks
 * posted there can run. Each step waits for its matching callback before the next. The connection
 * must be up before sending, the conversation started before the agent acts, and the conversation
 * resolved before the unread count and messages are read. CSAT must be submitted before history is
 * cleared.
 */
package com.evdedex.messaging

import android.content.Context
import android.os.Looper
import com.evdedex.api.EvdeDexCallbackImpl
import com.evdedex.api.sdk.LPConversationData
import com.evdedex.infra.CampaignInfo
import com.evdedex.infra.ICallback
import com.evdedex.infra.InitEvdeDexProperties
import com.evdedex.infra.MonitoringInitParams
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.callbacks.InitEvdeDexCallBack
import com.evdedex.messaging.model.AgentData
import com.evdedex.messaging.sdk.api.EvdeDex
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.api.EvdedexMonitoring
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's part, as the Cordova plugin does it, against the backend stand-in on the port that
 * csds_url names: EvdeDex.initialize, an engagement made into a CampaignInfo, an un-authenticated
 * connection, the consumer's first message (which opens a conversation with the campaign), the
 * agent (acted on the stand-in) joining, typing, replying and resolving, then the CSAT answer.
 * Prints every callback, the unread count and the stored messages.
 */
@RunWith(RobolectricTestRunner::class)
class FacadeExample {
    /**
     * A CopyOnWriteArrayList, because callbacks can be added from SDK threads while waitFor
     * iterates the list on the test thread.
     */
    private val callbacks = CopyOnWriteArrayList<String>()

    private fun callback(text: String) {
        println("callback: $text")
        callbacks.add(text)
    }

    private fun waitFor(prefix: String) {
        // Matches by prefix, so onAgentTyping(true) is told apart from onAgentTyping(false). There
        // is no time limit, so the loop ends only once a matching callback has arrived.
        while (callbacks.none { it.startsWith(prefix) }) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) }
    }

    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        val brand = "brand-1"
        backend(brand, "acCdnDomain", "pusher", "smt", "idp").use { backend ->

            val init = CompletableFuture<String>()
            EvdeDex.initialize(context, InitEvdeDexProperties(brand, context.packageName, MonitoringInitParams("install-1"), object : InitEvdeDexCallBack {
                override fun onInitSucceed() { init.complete("succeeded") }
                override fun onInitFailed(e: Exception) { init.complete("failed: $e") }
            }))
            // Waiting on init here keeps setCallback, monitoring and EvdeDex.conversation after
            // initialization has reported back, success or failure.
            println("Init ${init.awaitMain()}, SDK ${EvdeDex.getSDKVersion()}")
            EvdeDex.setCallback(object : EvdeDexCallbackImpl() {
                override fun onConnectionChanged(isConnected: Boolean) = callback("onConnectionChanged($isConnected)")
                override fun onAgentTyping(agentIsTyping: Boolean) = callback("onAgentTyping($agentIsTyping)")
                override fun onAgentDetailsChanged(agentData: AgentData?) = callback("onAgentDetailsChanged($agentData)")
                override fun onConversationStarted(convData: LPConversationData) = callback("onConversationStarted($convData)")
                override fun onConversationResolved(convData: LPConversationData) = callback("onConversationResolved($convData)")
                override fun onTokenExpired() = callback("onTokenExpired")
                override fun onCsatSubmitted(conversationId: String?, starRating: Int) = callback("onCsatSubmitted($conversationId, $starRating)")
                override fun onCsatSkipped() = callback("onCsatSkipped")
                override fun onError(taskType: TaskType, errorMessage: String?) = callback("onError($taskType, $errorMessage)")
            })

            val engagement = CompletableFuture<LPEngagementResponse?>()
            EvdedexMonitoring.getEngagement(context, listOf(LPMonitoringIdentity("", null)), MonitoringParams(null, JSONArray("[\"sec://help\"]"), null),
                object : EngagementCallback {
                    override fun onSuccess(lpEngagementResponse: LPEngagementResponse) { engagement.complete(lpEngagementResponse) }
                    // onError completes the future with null, so the !! on the awaited value below
                    // throws when no engagement came back.
                    override fun onError(errorType: MonitoringErrorType, exception: Exception?) { engagement.complete(null).also { println("Engagement: $errorType") } }
                })
            val response = engagement.awaitMain()!!
            val details = response.engagementDetailsList!!.first()
            // campaignId and engagementId are converted with toLong, which throws if either is not
            // numeric text; contextId, connectorId and the session and visitor ids pass through as
            // they are.
            val campaign = CampaignInfo(details.campaignId.toLong(), details.engagementId.toLong(), details.contextId, details.connectorId,
                response.sessionId, response.visitorId)
            println("Campaign: $campaign")

            val conversation = EvdeDex.conversation!!
            // An UN_AUTH connection carries no consumer token; it is reported through
            // onConnectionChanged(true), which the next line waits for.
            conversation.connect(LPAuthenticationParams(LPAuthenticationType.UN_AUTH))
            waitFor("onConnectionChanged(true)")
            // The campaign goes with the first message, and the backend's stored conversation
            // printed below holds it under campaignInfo.
            conversation.sendMessage("Hello, I have a question about my loan", campaign)
            waitFor("onConversationStarted")
            println("Server's conversation: ${backend.conversation(brand)!!.getJSONObject("campaignInfo")}")
            backend.agentJoin(brand, "Ann")
            // Typing is turned on and waited for before it is turned off, so the true callback is
            // seen. No wait follows the false, so that callback may arrive at any later point.
            backend.agentTyping(brand, true)
            waitFor("onAgentTyping(true)")
            backend.agentTyping(brand, false)
            backend.agentSend(brand, "Hi, I'm Ann. How can I help?")
            backend.resolve(brand)
            waitFor("onConversationResolved")
            val unread = CompletableFuture<String>()
            EvdeDex.getUnreadMessagesCount(context.packageName, null, object : ICallback<Int, Exception> {
                override fun onSuccess(value: Int?) { unread.complete("$value") }
                override fun onError(exception: Exception?) { unread.complete("$exception") }
            })
            println("Unread messages: ${unread.awaitMain()}")
            println("Stored messages:")
            conversation.getMessages().forEach { println("  $it") }
            // A five-star rating. The backend's stored conversation then shows it under csat,
            // which is read only after onCsatSubmitted has been seen.
            conversation.sendCsat(5)
            waitFor("onCsatSubmitted")
            println("Server's CSAT: ${backend.conversation(brand)!!.getJSONObject("csat")}")
            // The return value of clearHistory and the number of messages left afterwards are
            // printed side by side.
            println("clearHistory: ${EvdeDex.clearHistory()}, messages left: ${conversation.getMessages().size}")
        }
    }
}
