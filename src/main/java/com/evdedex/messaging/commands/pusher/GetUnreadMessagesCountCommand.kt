package com.evdedex.messaging.commands.pusher

import android.os.SystemClock
import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.model.SynchronizedInternetConnectionCallback
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Asks the pusher for the consumer's unread messages ({conversationId: count}) and answers their
 * sum. A brand's answer is reused for [CACHE_MILLIS], until clearMappedUnreadCount.
 */
class GetUnreadMessagesCountCommand(
    private val controller: Messaging,
    private val brandId: String,
    private val appId: String,
    private val callback: ICallback<Int, Exception>
) : Command {

    companion object {
        private const val URL = "https://%s/api/account/%s/device/unread-messages-count?appId=%s&consumerId=%s"
        private const val CACHE_MILLIS = 10_000L
        /**
         * For each brand, the elapsedRealtime of the answer and the summed count. elapsedRealtime
         * ignores wall-clock changes, so the cache age holds.
         */
        private val mappedUnreadCount = ConcurrentHashMap<String, Pair<Long, Int>>()

        fun clearMappedUnreadCount() = mappedUnreadCount.clear()
    }

    override fun execute() {
        // An answer 10_000 ms old or older is asked for again. For example, an answer stored at
        // 5_000 is reused until 14_999.
        mappedUnreadCount[brandId]?.takeIf { SystemClock.elapsedRealtime() - it.first < CACHE_MILLIS }?.let {
            return callback.onSuccess(it.second)
        }
        SynchronizedInternetConnectionCallback { sendRequest() }.execute()
    }

    private fun sendRequest() {
        val helper = PusherHelper(brandId, controller)
        val token = helper.getAuthToken()
        val consumerId = helper.getConsumerId()
        // Without both, nothing is sent and nothing is cached.
        if (token.isNullOrEmpty() || consumerId.isNullOrEmpty()) {
            return callback.onError(Exception("Authorization failed. Token or consumerId is missing"))
        }
        val request = HttpGetRequest(String.format(URL, helper.getPusherDomain(), brandId, appId, consumerId))
        request.addHeader("authorization", "bearer $token")
        request.setCertificatePinningKeys(helper.getCertificatePinningKeys())
        request.callback = object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                val count = try {
                    // Sums every value, so {"c1": 2, "c2": 3} gives 5. A non-integer value or a
                    // body that is not JSON goes to onError and is not cached.
                    JSONObject(value.orEmpty()).let { json -> json.keys().asSequence().sumOf { json.getInt(it) } }
                } catch (e: Exception) {
                    return callback.onError(e)
                }
                // Cached only after the body parsed.
                mappedUnreadCount[brandId] = SystemClock.elapsedRealtime() to count
                callback.onSuccess(count)
            }

            override fun onError(exception: Exception?) = callback.onError(exception)
        }
        HttpHandler.execute(request)
    }
}
