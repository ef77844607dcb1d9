/*
 * Sends a PUT request asking the pusher service to clear the consumer's badge count for one brand,
 * and passes the returned list of strings to an optional callback. The badge flag lives in the
 * companion, so every instance shares it. execute checks that flag and whether the brand is in the
 * foreground. It sets the flag and builds the URL, then waits for network if needed. sendRequest
 * adds the bearer token and the consumerId body. Each failure path resets the flag so that a later
 * execute can try again.
 */
package com.evdedex.messaging.commands.pusher

import com.evdedex.infra.Command
import com.evdedex.infra.ForegroundService
import com.evdedex.infra.ICallback
import com.evdedex.infra.InternetConnectionService
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.LPJSONObjectBody
import com.evdedex.infra.network.http.request.HttpPutRequest
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.model.SynchronizedInternetConnectionCallback

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ClearUnreadMessagesCountCommand(val messagingController: Messaging, val brandId: String,
                                      val callback: ICallback<List<String>, Exception>?) : Command {

    companion object {
        private const val PUSHER_URL: String = "https://%s/api/account/%s/device/clear-badge-count"
        private const val CONSUMER_ID = "consumerId"

        private const val TAG: String = "ClearUnreadMessagesCountCommand"

        /**
         * True while a request is pending or after one has succeeded; execute ignores calls until
         * a failure path or clearRequestState sets it back to false.
         */
        private var hasClearedBadge: Boolean = false

        /**
         * Reopens the gate, so the next execute made while the brand is in the foreground sends a
         * new request.
         */
        fun clearRequestState() {
            LPLog.i(TAG, "cleanRequestState")
            hasClearedBadge = false
        }
    }

    override fun execute() {

        // If badge is already cleared, then ignore
        if (!hasClearedBadge && ForegroundService.getInstance().isBrandForeground(brandId)) {

            // Set before any network work so that a second execute during the network wait or the
            // HTTP call is skipped.
            hasClearedBadge = true

            // create the requestURL
            val pusherDomain = messagingController.mAccountsController.getServiceUrl(brandId, "pusher")
            // The service domain and brandId fill the two %s placeholders in that order.
            val requestURL = String.format(PUSHER_URL, pusherDomain, brandId)
            validateStateAndSendRequest(requestURL)
        } else {
            LPLog.i(TAG, "Unread count is already cleared. Ignore request.")
        }
    }

    private fun validateStateAndSendRequest(requestURL: String) {
        if (InternetConnectionService.isNetworkAvailable()) {
            sendRequest(requestURL)

        } else {
            //no internet, register to internet change event, retry as soon as you have internet
            val retryRunnable = Runnable(fun() {
                sendRequest(requestURL)
            })

            // The flag stays true while waiting; sendRequest runs once connectivity returns.
            SynchronizedInternetConnectionCallback(retryRunnable).execute()
        }

    }

    private fun sendRequest(requestURL: String) {

        // The token is read only at send time, so a delayed retry uses the token current at that
        // moment.
        val token = messagingController.mAccountsController?.getToken(brandId)
        // A missing token fails the request and resets hasClearedBadge, so a later call sends it.
        if (token.isNullOrEmpty()) {
            hasClearedBadge = false // reset the parameter
            LPLog.e(TAG, ErrorCode.ERR_00000169, "Authorization failed. Token is missing")
            callback?.onError(Exception("Authorization failed. Token is missing"))
            return
        }

        val params = getBody()

        val req = HttpPutRequest(requestURL)
        req.body = LPJSONObjectBody(params)
        req.addHeader("authorization", "bearer $token")

        req.callback = object : ICallback<String, Exception> {

            override fun onSuccess(s: String?) {
                try {
                    // A null or empty body is only logged: the callback gets neither onSuccess nor
                    // onError, and the flag stays true.
                    if (s.isNullOrEmpty().not()) {
                        LPLog.d(TAG, "onSuccess: $s")
                        // A body that is not a JSON array throws here and goes to the catch, which
                        // resets the flag.
                        val response = JSONArray(s)
                        callback?.onSuccess(response.toArrayList())
                    } else {
                        LPLog.i(TAG, "Received empty response from pusher for clear-badge-count request")
                    }

                } catch (e: Exception) {
                    hasClearedBadge = false // reset the parameter
                    LPLog.e(TAG, ErrorCode.ERR_00000167, "Failed to parse clear-badge-count response: ", e)
                    callback?.onError(e)
                }
            }

            override fun onError(e: Exception?) {
                hasClearedBadge = false // reset the parameter
                // The flag is reset even when e is null, but the caller is told only when there is
                // an exception.
                if (e != null) {
                    LPLog.e(TAG, ErrorCode.ERR_00000168, "Failed to clear badge count for the consumer")
                    callback?.onError(e)
                }
            }
        }
        LPLog.i(TAG, "Sending clear-badge-count to pusher")

        HttpHandler.execute(req)
    }

    private fun getBody(): JSONObject {
        val params = JSONObject()
        try {
            val amsUsers = messagingController.amsUsers
            // Any exception while reading the consumer id is caught below, and the params built so
            // far are still returned and sent.
            params.put(CONSUMER_ID, amsUsers?.getConsumerId(brandId))

        } catch (e: Exception) {
            hasClearedBadge = false // reset the parameter
            LPLog.e(TAG, ErrorCode.ERR_0000016A, "getBody: ", e)
        }

        return params
    }

    @Throws(JSONException::class)
    private fun JSONArray.toArrayList(): ArrayList<String> {
        val list = ArrayList<String>()
        for (i in 0 until this.length()) {
            list.add(this.getString(i))
        }

        return list
    }
}
