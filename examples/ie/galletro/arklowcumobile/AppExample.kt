/*
 * Plays the host app's web page against a messaging backend under Robolectric. A CordovaHost takes
 * plugin calls through exec, and after each call or backend action the script awaits matching text
 * in the plugin's results before going on. Agent actions (join, typing, send, resolve) are made on
 * the backend for the same account, so they reach the conversation screen the plugin opened, whose
 * views are then filled, tapped and read directly.
 */
package ie.galletro.arklowcumobile

import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import com.evdedex.infra.messaging_ui.R
import com.evdedex.messaging.backend
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start with the backend stand-in on the port that csds_url names: MainActivity (Cordova)
 * runs, and the web page's part calls the messaging plugin as the JS bridge would: lpInit,
 * lpShowConversation, a message typed in the conversation screen, the agent acted on the stand-in,
 * lpGetUnreadMessagesCount, the rating, lpHideConversation. Prints every PluginResult.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val account = "12345678"
        // use closes the backend when the block ends, also if it throws.
        backend(account, "acCdnDomain", "pusher", "smt", "idp").use { backend ->

            val host = CordovaHost(print = true)
            val args = JSONObject().put("accountId", account).put("appInstalationId", "install-1").put("fcmToken", "fcm-token-1")
            host.exec("lpInit", args)
            host.await("lpInit")
            // put mutates args, so lpShowConversation, lpGetUnreadMessagesCount and
            // lpHideConversation also carry the lpInit keys; entryPoints is itself a JSON-quoted
            // string.
            args.put("entryPoints", "\"sec://help\"").put("welcomeMessage", "Hello! How can we help?").put("welcomeButton", "My loan")
                .put("maxHistDays", "30")
            host.exec("lpShowConversation", args)
            host.await("lpShowConversation")
            val screen = host.screen()
            // The message is typed only after the screen has reported it is connected.
            host.await("\"isConnected\":\"true\"")
            screen.findViewById<EditText>(R.id.lpui_enter_message_text).setText("Hello, I have a question about my loan")
            screen.findViewById<Button>(R.id.lpui_enter_message_send).performClick()
            host.await("onConversationStarted")
            backend.agentJoin(account, "Ann")
            host.await("agentDetails")
            backend.agentTyping(account, true)
            host.await("agentIsTyping", "true")
            // Typing is switched off before the agent's message is sent, so the awaited
            // agentIsTyping false comes after both.
            backend.agentTyping(account, false)
            backend.agentSend(account, "Hi, I'm Ann. How can I help?")
            host.await("agentIsTyping", "false")
            host.exec("lpGetUnreadMessagesCount", args)
            host.await("unreadMessages")
            backend.resolve(account)
            host.await("onConversationResolved")
            // Resolving brings up the rating dialog; the cast expects it to be the latest dialog
            // shown.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<RatingBar>(R.id.lpui_feedback_rating_bar)!!.rating = 5f
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            host.await("onCsatWindowClosed")
            println("Screen: title ${screen.title}, rows:")
            // Only rows attached to the RecyclerView are listed; a row without a content
            // description prints its text if it is a TextView, else null.
            screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.lpui_recycler_view).let { list ->
                (0 until list.childCount).forEach { println("  " + list.getChildAt(it).contentDescription.let { d -> d ?: (list.getChildAt(it) as? android.widget.TextView)?.text }) }
            }
            host.exec("lpHideConversation", args)
            host.await("lpHideConversation")
            host.await("onConversationWindowClosed")
        }
    }
}
