/*
 * Connects a Messaging account for brand-1 against a local backend, then uses the same session for
 * monitoring and the unread count. The backend listens on the port parsed from csds_url. Each of
 * four service names is mapped to the backend's own domain, so every later call comes back to it.
 * A step-up connector and an engagement are registered before any client call. Each asynchronous
 * result is caught in a CompletableFuture that completes with either a success text or the error,
 * and is read back through awaitMain.
 */
package com.evdedex.messaging

import android.content.Context
import com.evdedex.infra.ICallback
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.lp_monitoring_sdk.R
import com.evdedex.messaging.commands.pusher.GetUnreadMessagesCountCommand
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionCallback
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringInternalInitParams
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse
import com.evdedex.stubs.AndroidKeyStoreStub
import com.evdedex.stubs.MessagingBackendStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture

/**
 * The host's part: a backend (stand-in) on the port that csds_url names, with an account's service
 * domains, a step-up connector and an engagement; then the account connects (signing the consumer
 * in with an auth code), asks for an engagement and, once the consumer has unread messages, for the
 * unread count.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionExample {
    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        // csds_url is read as host:port, so the text after the first colon must be a bare number:
        // localhost:8443 gives 8443, while a value with a scheme in front would make toInt throw.
        val port = context.getString(R.string.csds_url).substringAfter(':').toInt()
        MessagingBackendStub("consumer-token", port).use { backend ->
            backend.trustCertificate()
            AndroidKeyStoreStub.install()
            listOf("acCdnDomain", "pusher", "smt", "idp").forEach { backend.setService("brand-1", it, backend.domain) }
            backend.addConnector("brand-1", 2, JSONObject().put("jsMethodName", "getAuthCode"))
            backend.addEngagement("brand-1", 1001, 2002, "3003", "sec://help")

            val messaging = Messaging(context)
            // setAuthKey returns the params object, so apply can switch performStepUp on in the
            // same expression.
            val params = LPAuthenticationParams(LPAuthenticationType.AUTH).setAuthKey(backend.issueAuthCode("alice")).apply { performStepUp = true }
            val connected = CompletableFuture<String>()
            messaging.connect("brand-1", params, object : BaseAmsAccountConnectionCallback() {
                override fun onTaskSuccess() { connected.complete("connected") }
                // Errors complete the same future with the task type, error and exception, so a
                // failed connect is printed instead of leaving the wait without a result.
                override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) { connected.complete("$taskType $error $exception") }
            }, false)
            println("Connect: ${connected.awaitMain()}; pusher domain ${messaging.mAccountsController.getServiceUrl("brand-1", "pusher")}, " +
                    "auth connector ${PreferenceManager.getInstance().getStringValue("KEY_AUTH_CONNECTOR_ID", "brand-1", null)}")

            MonitoringFactory.initMonitoring(MonitoringInternalInitParams(context, "brand-1", "install-1"))
            val engagement = CompletableFuture<String>()
            MonitoringFactory.getEngagement(context, listOf(LPMonitoringIdentity("consumer-1", null)),
                MonitoringParams(entryPoints = JSONArray().put("sec://help")), params, object : EngagementCallback {
                    override fun onSuccess(lpEngagementResponse: LPEngagementResponse) { engagement.complete(lpEngagementResponse.toString()) }
                    override fun onError(errorType: MonitoringErrorType, exception: Exception?) { engagement.complete("$errorType $exception") }
                })
            println("Engagement: ${engagement.awaitMain()}")

            // the consumer that the connection signed in has unread messages
            backend.addUnread("brand-1", messaging.amsUsers.getConsumerId("brand-1")!!, "conversation-1", 2)
            // The unread entry added above uses the consumer id that connect stored in amsUsers,
            // so the count is asked for the consumer this session signed in; the !! there throws
            // if connect stored none.
            val unread = CompletableFuture<String>()
            GetUnreadMessagesCountCommand(messaging, "brand-1", "app-1", object : ICallback<Int, Exception> {
                override fun onSuccess(value: Int?) { unread.complete("$value") }
                override fun onError(exception: Exception?) { unread.complete("$exception") }
            }).execute()
            println("Unread messages: ${unread.awaitMain()}")
        }
    }
}
