package com.evdedex.messaging.commands.pusher

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.LPJSONObjectBody
import com.evdedex.infra.network.http.request.HttpPutRequest
import com.evdedex.messaging.Messaging
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Tells the pusher that the consumer read a conversation (PUT {"consumerId", "conversationId"}),
 * once per conversation until clearAcknowledgedConversations; a failed request may be sent again.
 */
class SendReadAcknowledgementCommand(
    private val controller: Messaging,
    private val brandId: String,
    private val conversationId: String,
    private val callback: ICallback<String?, Exception>?
) : Command {

    companion object {
        private const val URL = "https://%s/api/account/%s/device/read-ack"
        /**
         * Holds conversation ids only, for all brands alike, in a thread-safe set shared by every
         * instance.
         */
        private val acknowledgedConversations = ConcurrentHashMap.newKeySet<String>()

        fun clearAcknowledgedConversations() = acknowledgedConversations.clear()
    }

    override fun execute() {
        // add is atomic, so of two calls for one conversation only the first sends. The
        // conversation is claimed before the request, not on its success.
        if (!acknowledgedConversations.add(conversationId)) return
        val helper = PusherHelper(brandId, controller)
        val request = HttpPutRequest(String.format(URL, helper.getPusherDomain(), brandId))
        request.body = LPJSONObjectBody(JSONObject().put("consumerId", helper.getConsumerId()).put("conversationId", conversationId))
        request.addHeader("authorization", "bearer ${helper.getAuthToken()}")
        request.setCertificatePinningKeys(helper.getCertificatePinningKeys())
        request.callback = object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                callback?.onSuccess(value)
            }

            override fun onError(exception: Exception?) {
                // Releasing the claim lets the next call for this conversation send again.
                acknowledgedConversations.remove(conversationId)
                callback?.onError(exception)
            }
        }
        HttpHandler.execute(request)
    }
}
