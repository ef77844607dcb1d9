package com.evdedex.messaging.commands.tasks

import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.infra.model.Consumer
import com.evdedex.infra.model.types.AuthFailureReason
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.LPJSONObjectBody
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.preferences.AuthPreferences
import com.evdedex.messaging.LpError
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.TaskType
import org.json.JSONObject

/**
 * Signs the consumer in at the brand's "idp" service: with an auth key (AUTH) it exchanges the key,
 * through the auth connector that ACCDNConnectorsTask stored, for a token bound to the consumer;
 * without one (UN_AUTH) it obtains an un-authenticated consumer's token, or reuses the one cached
 * for the brand. The consumer id goes to the users store and the token to the account, which runs
 * what waited for it; both are cached encrypted (AuthPreferences). A refused key reports
 * TOKEN_EXPIRED.
 */
class SignInTask(private val messaging: Messaging) : BaseAmsAccountConnectionTask() {
    override fun execute() {
        val accounts = messaging.mAccountsController
        val params = accounts.getLPAuthenticationParams(mBrandId)
        val authKey = params?.authKey
        val cached = AuthPreferences.getInstance(messaging.applicationContext).getCachedConsumer(mBrandId)
        // The cached consumer is reused only when neither the current params nor the cached ones
        // hold an auth key. With a key the consumer always signs in again, and a cached
        // authenticated consumer is never reused for UN_AUTH.
        if (authKey.isNullOrEmpty() && cached != null && cached.lpAuthenticationParams?.authKey.isNullOrEmpty()) {
            return signedIn(cached)
        }
        val body = JSONObject()
        if (!authKey.isNullOrEmpty()) {
            // connectorId is null when none was stored, and put then leaves the key out.
            body.put("authCode", authKey).put("connectorId", PreferenceManager.getInstance().getStringValue("KEY_AUTH_CONNECTOR_ID", mBrandId, null))
        }
        val request = HttpPostRequest("https://${accounts.getServiceUrl(mBrandId, "idp")}/api/account/$mBrandId/authenticate")
        request.body = LPJSONObjectBody(body)
        request.setCertificatePinningKeys(accounts.getCertificatePinningKeys(mBrandId))
        request.callback = object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                val consumer = try {
                    // consumerId fills both id arguments. A body without consumerId or token fails
                    // here and is reported as a SIGN_IN failure, with nothing cached.
                    JSONObject(value.orEmpty()).let { Consumer(params, mBrandId, it.getString("consumerId"), it.getString("consumerId"), it.getString("token")) }
                } catch (e: Exception) {
                    return onError(e)
                }
                AuthPreferences.getInstance(messaging.applicationContext).setCachedConsumer(mBrandId, consumer)
                signedIn(consumer)
            }

            override fun onError(exception: Exception?) {
                // Only an error whose message starts with "HTTP 401" counts as a refused key. Any
                // other, a parse error included, is reported without a reason.
                val refused = exception?.message?.startsWith("HTTP 401") == true
                mCallback.onTaskError(TaskType.SIGN_IN, LpError.UNKNOWN, if (refused) AuthFailureReason.TOKEN_EXPIRED else null, exception)
            }
        }
        HttpHandler.execute(request)
    }

    private fun signedIn(consumer: Consumer) {
        // The consumer id and the active consumer are set before the token, because the token
        // setter runs the listeners waiting for it.
        messaging.amsUsers.setConsumerId(mBrandId, consumer.consumerId!!)
        Infra.instance.consumerManager.activeConsumer = consumer
        messaging.mAccountsController.getAccount(mBrandId)?.token = consumer.lpToken
        mCallback.onTaskSuccess()
    }

    override fun getName() = "SignInTask"
}
