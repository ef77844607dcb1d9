/*
 * Exercises the conversation screen's bubbles against a messaging backend under Robolectric, after
 * the same lpInit and lpShowConversation start as the app example. Each backend action is followed
 * by host.until, which waits on a predicate over either the screen's rows or the server's copy of
 * the conversation. The dialog and last lambdas re-read that server copy on every call, so checks
 * see the consumer's replies: joining and ending the co-browse call, the published file and the
 * structured-content button's text.
 */
package ie.galletro.arklowcumobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.accessibility.AccessibilityAnnouncer
import com.evdedex.infra.messaging_ui.screen.CoBrowseActivity
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsCoBrowseViewHolder
import com.evdedex.messaging.backend
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The conversation bubbles against the backend stand-in: the agent invites the consumer to a video
 * call, which the consumer joins (the co-browse screen opens) and ends; the consumer attaches a
 * photo (handed back as the system picker would); the agent sends a link, a markdown link, a
 * secure form invitation and structured content, whose button the consumer taps. Prints each step.
 */
@RunWith(RobolectricTestRunner::class)
class BubblesExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val account = "12345678"
        backend(account, "acCdnDomain", "pusher", "smt", "idp", "swift").use { backend ->
            val host = CordovaHost()
            val args = JSONObject().put("accountId", account).put("appInstalationId", "install-1").put("entryPoints", "\"sec://help\"")
            host.exec("lpInit", args)
            host.await("lpInit")
            host.exec("lpShowConversation", args)
            host.await("lpShowConversation")
            val screen = host.screen()
            host.await("\"isConnected\":\"true\"")
            // Replaces the screen's announcer so accessibility announcements are printed instead
            // of spoken.
            screen.announcer = AccessibilityAnnouncer { println("Announced: $it") }
            screen.findViewById<EditText>(R.id.lpui_enter_message_text).setText("Can we talk about my loan?")
            screen.findViewById<Button>(R.id.lpui_enter_message_send).performClick()
            host.await("onConversationStarted")
            backend.agentJoin(account, "Ann")
            host.await("agentDetails")
            val list = screen.findViewById<RecyclerView>(R.id.lpui_recycler_view)
            // Re-fetches the conversation each call and takes its first dialog, whose metaData and
            // state the co-browse steps check.
            val dialog = { backend.conversation(account)!!.getJSONArray("dialogs").getJSONObject(0) }

            backend.agentCoBrowse(account, video = true)
            var row: View? = null
            host.until("the invitation") {
                // The row is picked by its view holder type and kept in row by the predicate, so
                // later steps tap the same view.
                row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { list.getChildViewHolder(it) is AmsCoBrowseViewHolder }; row != null
            }
            println("Co-browse row: ${row!!.contentDescription}")
            row!!.findViewById<View>(R.id.btn_join).performClick()
            // Joining is confirmed on the server copy: the dialog's sessionState must read JOINED.
            host.until("the join") { dialog().getJSONObject("metaData").getString("sessionState") == "JOINED" }
            // The join started an activity from the screen; building CoBrowseActivity from that
            // intent shows its title and the URL its WebView loaded.
            val coBrowse = Robolectric.buildActivity(CoBrowseActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
            println("Co-browse screen: ${coBrowse.findViewById<TextView>(R.id.lpui_toolbar_title).text} at " +
                shadowOf(coBrowse.findViewById<android.webkit.WebView>(R.id.lpui_webview)).lastLoadedUrl)
            println("Server dialog after join: ${dialog()}")
            // Waits until the same row is redrawn with text containing progress, the joined look.
            host.until("the joined look") { row!!.findViewById<TextView>(R.id.message_text).text.contains("progress") }
            // btn_reject ends the call; the server dialog's state then reads CLOSE.
            row!!.findViewById<View>(R.id.btn_reject).performClick()
            host.until("the end") { dialog().getString("state") == "CLOSE" }
            println("Server dialog after end: ${dialog()}")

            screen.findViewById<View>(R.id.lpui_attach_file).performClick()
            val picker = shadowOf(screen).nextStartedActivity
            // A 64-byte file with bytes 0 to 63 is enough for the attachment path.
            val photo = File(context.cacheDir, "receipt.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
            println("Picker asked: ${picker.action} ${picker.type}; handing back $photo")
            // Hands the picker's request back as RESULT_OK with the file's Uri, as the system
            // picker would.
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            // The event of the last message on the server, so each check sees the consumer's
            // newest publish.
            val last = { backend.conversation(account)!!.getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }.getJSONObject("event") }
            host.until("the file message") { last().optString("contentType") == "hosted/file" }
            println("Published file message: ${last()}")

            backend.agentSend(account, "Our rates: https://example.com/rates")
            backend.agentSend(account, "Please read [the loan terms](https://example.com/terms)")
            backend.agentSendForm(account, "Loan application")
            // A vertical card holding a text and a button whose click action publishes the text
            // Call me.
            backend.agentSendStructured(account, JSONObject("""{"type":"vertical","elements":[{"type":"text","text":"Shall we call you?"},
                {"type":"button","title":"Call me","click":{"actions":[{"type":"publishText","text":"Call me"}]}}]}"""))
            // Structured content counts only when its view is VISIBLE in some attached row.
            host.until("the structured content") { (0 until list.childCount).any { list.getChildAt(it).findViewById<View>(R.id.lpui_structured_content)?.visibility == View.VISIBLE } }
            println("Rows:")
            (0 until list.childCount).forEach { println("  " + (list.getChildAt(it).contentDescription ?: (list.getChildAt(it) as? TextView)?.text)) }
            // last picks the newest such row if several show structured content.
            val sc = (0 until list.childCount).map { list.getChildAt(it) }.last { it.findViewById<View>(R.id.lpui_structured_content)?.visibility == View.VISIBLE }
            // Depth-first search for the first Button in a view tree, returning null if none.
            fun View.button(): Button? = this as? Button ?: (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).button() } }
            sc.button()!!.performClick()
            // Tapping the button makes the consumer publish Call me, which is seen as the last
            // message.
            host.until("the button's text") { last().optString("message") == "Call me" }
            println("Structured content button sent: ${last()}")
        }
    }
}
