package com.evdedex.infra.preferences

import android.content.Context
import com.evdedex.infra.Infra
import com.evdedex.infra.model.PushMessage
import org.json.JSONObject

/**
 * Cached push messages in shared preferences (file "push_message_preferences"): the message JSON
 * (see PushMessage) under "<brandId>:<notificationId>", the clicked notification id under
 * "clicked_notification_id" and each brand's latest one under "latest_notification_id:<brandId>".
 */
object PushMessagePreferences {
    const val FILE_NAME = "push_message_preferences"
    const val KEY_CLICKED = "clicked_notification_id"
    const val KEY_LATEST = "latest_notification_id:"

    /**
     * getSharedPreferences gives the same instance for a file name, so looking it up on each use
     * costs little.
     */
    private val prefs get() = Infra.instance.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getClickedNotificationId(): String? = prefs.getString(KEY_CLICKED, null)

    /**
     * A null brandId reads the key "latest_notification_id:null".
     */
    fun getLatestNotificationIdForBrand(brandId: String?): String? = prefs.getString(KEY_LATEST + brandId, null)

    /**
     * Malformed stored JSON or a missing required field throws JSONException rather than giving
     * null.
     */
    fun getCachedPushMessage(notificationId: String, brandId: String?): PushMessage? =
        prefs.getString("$brandId:$notificationId", null)?.let { PushMessage(JSONObject(it)) }

    /** Forgets the message, and the clicked or latest id that pointed at it. */
    fun clearPushMessage(brandId: String?, notificationId: String) {
        val editor = prefs.edit().remove("$brandId:$notificationId")
        // The id checks read stored values; all removals are applied together, asynchronously, by
        // apply().
        if (getClickedNotificationId() == notificationId) editor.remove(KEY_CLICKED)
        if (getLatestNotificationIdForBrand(brandId) == notificationId) editor.remove(KEY_LATEST + brandId)
        editor.apply()
    }
}
