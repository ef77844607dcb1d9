package com.evdedex.messaging.commands.pusher

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.PushType
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.LPJSONObjectBody
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.messaging.Messaging
import org.json.JSONObject

/**
 * Registers the device token with the pusher for the signed-in consumer (POST {"consumerId",
 * "appId", "deviceToken", "platform"}) and remembers that the brand is registered.
 */
class RegisterPusherCommand(
    private val controller: Messaging,
    private val brandId: String,
    private val appId: String,
    private val deviceToken: String,
    private val pushType: PushType,
    private val callback: ICallback<Void?, Exception>?
) : Command {
    override fun execute() {
        val helper = PusherHelper(brandId, controller)
        val request = HttpPostRequest("https://${helper.getPusherDomain()}/api/account/$brandId/device/register")
        // JSONObject.put with a null value removes the key, so a null consumer id leaves
        // "consumerId" out of the body.
        request.body = LPJSONObjectBody(JSONObject().put("consumerId", helper.getConsumerId()).put("appId", appId)
            .put("deviceToken", deviceToken).put("platform", pushType.platform))
        request.addHeader("authorization", "bearer ${helper.getAuthToken()}")
        request.setCertificatePinningKeys(helper.getCertificatePinningKeys())
        request.callback = object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                // Stored for each brand, so it outlives the process. It is set only on success, so
                // a failed registration leaves it unset.
                PreferenceManager.getInstance().setBooleanValue("IS_PUSHER_REGISTERED_PREFERENCE_KEY", brandId, true)
                callback?.onSuccess(null)
            }

            override fun onError(exception: Exception?) {
                callback?.onError(exception)
            }
        }
        HttpHandler.execute(request)
    }
}
