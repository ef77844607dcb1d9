package com.evdedex.infra.utils

import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evdedex.infra.Infra

/**
 * Broadcasts within the app (LocalBroadcastManager): an action and its extras.
 */
object LocalBroadcast {
    @JvmStatic
    fun sendBroadcast(action: String, extras: Bundle) {
        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(Infra.instance.applicationContext).sendBroadcast(Intent(action).putExtras(extras))
    }
}
