/*
 * Asks the pusher service whether this device is registered for the brand and app, and stores the
 * answer per brand in preferences. execute rejects an empty appId and creates the PusherHelper. It
 * then waits for network. Next it waits for authentication through
 * SynchronizedAuthenticationCompletedCallback, or calls connect when there is no auth info. Once
 * authenticated, it builds the GET URL from the helper's domain and consumerId and sends it with a
 * bearer token and pinning keys. The result is true only when the server says the device is
 * registered and the stored device token matches this one. Errors before the response go through
 * notifyError, which posts to the main thread.
 */
package com.evdedex.messaging.commands.pusher

import android.text.TextUtils

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.InternetConnectionService
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.messaging.LpError
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.model.SynchronizedAuthenticationCompletedCallback
import com.evdedex.messaging.model.SynchronizedInternetConnectionCallback

import javax.net.ssl.SSLPeerUnverifiedException

import org.json.JSONException
import org.json.JSONObject

class GetIsPusherRegisteredCommand(
    private val controller: Messaging,
    private val brandId: String,
    private val deviceToken: String,
    private val appId: String,
    private val authenticationParams: LPAuthenticationParams?,
    private val callback: ICallback<Boolean, Exception>
) : Command {

    companion object {
        /**
         * The placeholders are filled in order with the pusher domain, brandId, appId and
         * consumerId.
         */
        private const val URL: String = "https://%s/api/account/%s/device/isRegistered?appId=%s&consumerId=%s"
        private const val TAG: String = "GetIsPusherRegisteredCommand"
    }

    /**
     * Set in execute after the appId check; later steps read it with ?., so they see null if run
     * before execute.
     */
    private var pusherHelper: PusherHelper? = null

    override fun execute() {
        // Missing appId fails straight away, reported once on the main thread.
        if (TextUtils.isEmpty(appId)) {
            notifyError(Exception("Unable to make request. Error: Missing appID"))
            return
        }

        // check state and send request
        pusherHelper = PusherHelper(brandId, controller)
        validateNetworkState()
    }

    private fun validateNetworkState() {
        if (InternetConnectionService.isNetworkAvailable()) {
            authorizeAndSendRequest()

        } else {
            //no internet, register to internet change event, retry as soon as you have internet
            val retryRunnable = Runnable(fun() { authorizeAndSendRequest() })
            SynchronizedInternetConnectionCallback(retryRunnable).execute()
        }
    }

    private fun authorizeAndSendRequest() {

        val synchronizedAuthenticationCompletedCallback = SynchronizedAuthenticationCompletedCallback(
            controller.mAccountsController, brandId, object : ICallback<Void?, Exception> {
                // Runs after authentication completes; it reads domain, consumerId and token only
                // now so that values set by authentication are used.
                override fun onSuccess(value: Void?) {
                    try {
                        val domain: String? = pusherHelper?.getPusherDomain()
                        // An empty domain or consumerId stops here with an error, and no request
                        // is sent.
                        if (TextUtils.isEmpty(domain)) {
                            notifyError(Exception("Error: Missing Domain"))
                            return
                        }
                        val consumerId = pusherHelper?.getConsumerId()
                        if (TextUtils.isEmpty(consumerId)) {
                            notifyError(Exception("Error: Missing consumerID"))
                            return
                        }
                        val requestURL = String.format(URL, domain, brandId, appId, consumerId)
                        val authorizationToken = pusherHelper?.getAuthToken()
                        sendRequest(requestURL, authorizationToken)


                    } catch (e: Exception) {
                        // Exceptions while gathering these values are only logged; the callback is
                        // not called on this path.
                        LPLog.e(
                            TAG,
                            ErrorCode.ERR_00000054,
                            "sendRequest: Failed to obtain domain/consumerId/token to make request ",
                            e
                        )
                    }
                }

                override fun onError(e: Exception?) {
                    if (e != null) {
                        LPLog.e(
                            TAG,
                            ErrorCode.ERR_00000055,
                            "authorizeAndSendRequest: Failed to authorize ",
                            e
                        )
                        notifyError(e)
                    }
                }
            })

        // A false return means no auth info was available, so the success branch above does not
        // build the request here.
        if (!synchronizedAuthenticationCompletedCallback.executeWithReturnValue()) {
            //no auth info, retry from connect
            controller.connect(brandId, authenticationParams, null, true)
        }
    }

    private fun sendRequest(requestURL: String?, authorizationToken: String?) {

        val certificatePinningKeys = pusherHelper?.getCertificatePinningKeys()

        val request = HttpGetRequest(requestURL)
        request.addHeader("authorization", "bearer $authorizationToken")
        // Pinning keys come from the helper and are applied to this request only.
        request.setCertificatePinningKeys(certificatePinningKeys)
        request.callback = object : ICallback<String, Exception> {
            override fun onSuccess(s: String) {
                try {
                    // Malformed JSON or missing fields are reported through notifyError.
                    val response = JSONObject(s)
                    val isRegistered = response.getBoolean("isRegistered")
                    val savedDeviceToken = response.getString("deviceToken")
                    // Both conditions must hold. For example, isRegistered true with a different
                    // saved deviceToken writes false and reports false.
                    if (isRegistered && deviceToken == savedDeviceToken) {
                        // Stored per brandId, so each brand keeps its own registration flag.
                        PreferenceManager.getInstance()
                            .setBooleanValue("IS_PUSHER_REGISTERED_PREFERENCE_KEY", brandId, true)
                        callback.onSuccess(true)
                    } else {
                        PreferenceManager.getInstance()
                            .setBooleanValue("IS_PUSHER_REGISTERED_PREFERENCE_KEY", brandId, false)
                        callback.onSuccess(false)
                    }
                } catch (e: JSONException) {
                    notifyError(e)
                }
            }

            override fun onError(e: Exception?) {
                // HTTP errors go straight to the callback and skip notifyError, so no main-thread
                // post or certificate events happen here.
                callback.onError(e)
            }
        }

        HttpHandler.execute(request)
    }

    private fun notifyError(exception: Exception) {
        // Posting puts the error report and events on the main thread, whatever thread detected
        // the failure.
        Infra.instance.postOnMainThread {
            // Only an SSLPeerUnverifiedException raises the two invalid-certificate events, and it
            // does so before the callback is told.
            if (exception is SSLPeerUnverifiedException) {
                controller.mEventsProxy.onError(TaskType.INVALID_CERTIFICATE, exception.message)
                controller.mEventsProxy.onError(LpError.INVALID_CERTIFICATE, exception.message)
            }
            callback.onError(exception)
        }
    }


}
