/*
 * UI tests that drive the messaging screen through the host plugin against a stub backend. open
 * runs the plugin's init and show, sends a first message, and has the agent join. Each test then
 * triggers server events and waits for them with host.until or host.await, because delivery is
 * asynchronous. Other tests build view holders directly and check drawables through Robolectric
 * shadows, using holders to gather the visible rows of one type.
 */
package com.evdedex.infra.messaging_ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.evdedex.infra.Infra
import com.evdedex.infra.database.tables.FilesTable.LoadStatus
import com.evdedex.infra.messaging_ui.accessibility.AccessibilityAnnouncer
import com.evdedex.infra.messaging_ui.screen.CoBrowseActivity
import com.evdedex.infra.messaging_ui.screen.ConversationActivity
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsCoBrowseViewHolder
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsConsumerFileViewHolder
import com.evdedex.infra.preferences.AuthPreferences
import com.evdedex.messaging.backend
import com.evdedex.messaging.background.CoBrowseManager
import com.evdedex.messaging.commands.pusher.PusherHelper
import com.evdedex.messaging.model.CoBrowseMetadata
import com.evdedex.messaging.model.MessagingChatMessage.MessageType
import ie.galletro.arklowcumobile.CordovaHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BubblesTest {
    private val account = "acc"
    private val context = RuntimeEnvironment.getApplication()
    private val server = backend(account, "acCdnDomain", "pusher", "smt", "idp", "swift")
    /**
     * Lazy, so the host is created on first use, after the init block has cleared stored auth and
     * reset the pusher helper.
     */
    private val host by lazy { CordovaHost() }

    init {
        AuthPreferences.getInstance(context).clearAll()
        PusherHelper.cleanup()
    }

    /**
     * Closes the stub after each test, so the next test starts with a new backend.
     */
    @After
    fun tearDown() = server.close()

    /** The screen through the plugin, with a conversation that the agent Ann joined. */
    private fun open(): ConversationActivity {
        // entryPoints holds a JSON-quoted string inside the string value.
        val args = JSONObject().put("accountId", account).put("appInstalationId", "install").put("entryPoints", "\"sec://help\"")
        host.exec("lpInit", args)
        // Each plugin call is awaited for its OK reply before the next one starts.
        host.await("lpInit", "OK")
        host.exec("lpShowConversation", args)
        host.await("lpShowConversation", "OK")
        val screen = host.screen()
        // Waits for the connection event before using the send button.
        host.await("\"isConnected\":\"true\"")
        screen.findViewById<EditText>(R.id.lpui_enter_message_text).setText("hi")
        screen.findViewById<Button>(R.id.lpui_enter_message_send).performClick()
        // The first message sent starts the conversation; the agent joins only after that.
        host.await("onConversationStarted")
        server.agentJoin(account, "Ann")
        host.await("agentDetails")
        return screen
    }

    @Test
    fun typingIndicatorOnAScreenOpenedWhileTheAgentTypes() {
        open()
        // The agent starts typing while the first screen is showing. The screen is then hidden and
        // shown again, and the new screen must still show the indicator.
        server.agentTyping(account, true)
        host.await("\"agentIsTyping\":\"true\"")
        val args = JSONObject().put("accountId", account).put("appInstalationId", "install").put("entryPoints", "\"sec://help\"")
        host.exec("lpHideConversation", args)
        host.await("lpHideConversation", "OK")
        host.exec("lpShowConversation", args)
        val list = host.screen().findViewById<RecyclerView>(R.id.lpui_recycler_view)
        // The indicator shows as bottom decoration under the last row, so a height above 2 px
        // means it is there.
        host.until("the typing indicator's space") { list.layoutManager!!.getBottomDecorationHeight(list.getChildAt(list.childCount - 1)) > 2 }
    }

    /**
     * Covers only the rows currently attached to the list, not the whole adapter.
     */
    private inline fun <reified T> ConversationActivity.holders(): List<T> = findViewById<RecyclerView>(R.id.lpui_recycler_view)
        .let { list -> (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<T>() }

    /**
     * Reads the resource id the drawable was created from; this only works for drawables set from
     * a resource.
     */
    private fun ImageView.res() = shadowOf(drawable).createdFromResId

    /**
     * The stub's stored conversation, whose last message shows what the screen published.
     */
    private fun lastMessage() = server.conversation(account)!!.getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }

    @Test
    fun coBrowseInviteJoinedThenEnded() {
        val screen = open()
        // A video invitation, so the row shows video text and the accept-call image.
        server.agentCoBrowse(account, video = true)
        host.until("the invitation") { screen.holders<AmsCoBrowseViewHolder>().isNotEmpty() }
        val row = screen.holders<AmsCoBrowseViewHolder>().single().itemView
        assertEquals("The agent invites you to a video call", row.findViewById<TextView>(R.id.message_text).text)
        assertEquals(R.drawable.lp_voice_video_accept_call_button_image, row.findViewById<ImageView>(R.id.btn_join).res())
        assertTrue(row.contentDescription.startsWith("Agent Ann: The agent invites you to a video call, "))
        // Joining marks the session JOINED on the server and starts the co-browse screen, which is
        // built from the started intent.
        row.findViewById<View>(R.id.btn_join).performClick()
        val dialog = { server.conversation(account)!!.getJSONArray("dialogs").getJSONObject(0) }
        host.until("the join") { dialog().getJSONObject("metaData").getString("sessionState") == "JOINED" }
        val started = shadowOf(screen).nextStartedActivity
        val coBrowse = Robolectric.buildActivity(CoBrowseActivity::class.java, started).setup().get()
        assertEquals("Ann", coBrowse.findViewById<TextView>(R.id.lpui_toolbar_title).text)
        assertTrue(coBrowse.findViewById<TextView>(R.id.lpui_toolbar_title).isAccessibilityHeading)
        // The web view loads the callLink from the dialog's metadata.
        assertEquals(dialog().getJSONObject("metaData").getString("callLink"), shadowOf(coBrowse.findViewById<WebView>(R.id.lpui_webview)).lastLoadedUrl)
        host.until("the joined look") { row.findViewById<TextView>(R.id.message_text).text == "Video call in progress" }
        assertEquals(R.drawable.lp_voice_video_end_call_button_image, row.findViewById<ImageView>(R.id.btn_reject).res())
        // After joining, the reject button ends the call: the dialog closes with sessionState
        // ENDED and the row collapses to zero height.
        row.findViewById<View>(R.id.btn_reject).performClick()
        host.until("the end") { dialog().getString("state") == "CLOSE" }
        assertEquals("ENDED", dialog().getJSONObject("metaData").getString("sessionState"))
        host.until("the row hidden") { row.layoutParams.height == 0 }
    }

    @Test
    fun coBrowseStatesAndReject() {
        // This test builds holders without the messaging screen, so Infra is set up here.
        Infra.instance.init(context)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sent = ArrayList<String?>()
        // Records the action extra of each broadcast sent to the co-browse web view.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { sent += intent.getStringExtra("action") }
        }, IntentFilter("BROADCAST_COBROWSE_WEBVIEW"))
        fun meta(id: String, mode: String, state: String) =
            CoBrowseMetadata(JSONObject().put("dialogId", id).put("mode", mode).put("callLink", "https://call").put("sessionState", state))
        // Overrides one integer resource through a themed context, so the bubble inflates under
        // AppCompat with the chosen end-call type. The default 1 gives the end-call image, and 0
        // gives the decline image.
        fun holder(endCallType: Int = 1): AmsCoBrowseViewHolder {
            val base = activity.resources
            val resources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
                override fun getInteger(id: Int) = if (id == R.integer.lp_voice_video_end_call_button_type) endCallType else super.getInteger(id)
            }
            val themed = object : ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat) {
                override fun getResources() = resources
            }
            return AmsCoBrowseViewHolder(LayoutInflater.from(themed).inflate(R.layout.lpmessaging_ui_cobrowse_bubble, null, false))
        }
        val voice = meta("d1", "VOICE_CALL", "ACCEPTED")
        holder().apply {
            setMetadata(voice, "b")
            assertEquals("Voice call in progress", itemView.findViewById<TextView>(R.id.message_text).text)
            assertEquals(R.drawable.lp_voice_call_image_icon, itemView.findViewById<ImageView>(R.id.image_icon).res())
            assertEquals(R.drawable.lp_voice_video_join_call_button_image, itemView.findViewById<ImageView>(R.id.btn_join).res())
            assertEquals(R.drawable.lp_voice_video_end_call_button_image, itemView.findViewById<ImageView>(R.id.btn_reject).res())
            itemView.findViewById<View>(R.id.btn_reject).performClick() // no metadata kept for the brand: nothing sent
            // Once the manager holds an invitation for brand b, reject sends a broadcast.
            CoBrowseManager.instance.update("b", meta("d1", "VOICE_CALL", "INVITED"), true)
            itemView.findViewById<View>(R.id.btn_reject).performClick()
            itemView.layoutParams = RecyclerView.LayoutParams(-1, -2)
            // Hiding collapses the row to zero height.
            setVisibility(false)
            assertEquals(0, itemView.layoutParams.height)
        }
        holder(endCallType = 0).apply {
            setMetadata(voice, "b")
            assertEquals(R.drawable.lp_voice_video_decline_call_button_image, itemView.findViewById<ImageView>(R.id.btn_reject).res())
        }
        // Runs the main looper, so queued local broadcasts are delivered. A single declineCall
        // shows that only the second click sent one.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>("declineCall"), sent)
    }

    @Test
    fun filesUploadedFailedAndResent() {
        val screen = open()
        // Clicks attach, checks that a content picker was started, writes a 3-byte file to the
        // cache and returns it as the picker's result.
        fun attach(name: String) {
            screen.findViewById<View>(R.id.lpui_attach_file).performClick()
            val picker = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            val file = File(context.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The upper-case extension is still handled.
        attach("photo.JPG")
        host.until("the photo published") { lastMessage().getJSONObject("event").optString("contentType") == "hosted/file" }
        // An INVISIBLE status icon marks a finished upload.
        host.until("the photo's upload done") {
            screen.holders<AmsConsumerFileViewHolder>().singleOrNull()?.itemView?.findViewById<View>(R.id.lpui_message_status_image)?.visibility == View.INVISIBLE
        }
        val photo = screen.holders<AmsConsumerFileViewHolder>().single().itemView
        assertEquals(View.GONE, photo.findViewById<View>(R.id.lpui_message_text).visibility)
        assertTrue(photo.contentDescription.startsWith("You, photo: , "))

        // With uploads refused, the plugin reports an upload error and the second row shows its
        // error icon.
        server.acceptUploads = false
        attach("report.PDF")
        host.await("onError", "upload")
        host.until("the failed document") { screen.holders<AmsConsumerFileViewHolder>().size == 2 &&
            screen.holders<AmsConsumerFileViewHolder>()[1].itemView.findViewById<View>(R.id.lpui_message_error).visibility == View.VISIBLE }
        val document = screen.holders<AmsConsumerFileViewHolder>()[1].itemView
        assertEquals(R.drawable.lp_pdf_thumbnail, document.findViewById<ImageView>(R.id.lpui_message_image).res())
        assertTrue(document.contentDescription.endsWith(" failed to send") && document.contentDescription.startsWith("You, file: "))
        server.acceptUploads = true
        // Tapping the error icon resends the file. The resent message has fileType pdf, and the
        // icon is hidden.
        document.findViewById<View>(R.id.lpui_message_error).performClick()
        host.until("the document published") { JSONObject(lastMessage().getJSONObject("event").getString("message")).optString("fileType") == "pdf" }
        host.until("the error gone") { document.findViewById<View>(R.id.lpui_message_error).visibility == View.GONE }
    }

    @Test
    fun documentThumbnailsAndRecycle() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val holder = AmsConsumerFileViewHolder(LayoutInflater.from(activity).inflate(R.layout.lpmessaging_ui_consumer_file_bubble, null), MessageType.CONSUMER_DOCUMENT)
        val image = holder.itemView.findViewById<ImageView>(R.id.lpui_message_image)
        // Extensions match without regard to case, and txt falls back to the broken-image icon.
        mapOf("PDF" to R.drawable.lp_pdf_thumbnail, "docx" to R.drawable.lp_docx_thumbnail, "XLSX" to R.drawable.lp_xlsx_thumbnail,
            "pptx" to R.drawable.lp_pptx_thumbnail, "txt" to R.drawable.lp_messaging_ui_icon_image_broken).forEach { (type, thumbnail) ->
            holder.setMessageImage(null, "file:///f.$type", LoadStatus.UPLOADING, type)
            assertEquals(type, thumbnail, image.res())
        }
        // While uploading, the status icon stays visible.
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.lpui_message_status_image).visibility)
        holder.setImageClickListener {}
        holder.setImageLongClickListener { true }
        // recycle removes both listeners and clears the image.
        holder.recycle()
        assertFalse(image.hasOnClickListeners() || image.hasOnLongClickListeners())
        assertEquals(null, image.drawable)
    }

    @Test
    fun agentMessageKindsShownAndAnnounced() {
        val screen = open()
        val announced = ArrayList<CharSequence>()
        // Replaces the announcer, so each announcement is collected instead of spoken.
        screen.announcer = AccessibilityAnnouncer { announced.add(it) }
        server.agentSend(account, "See https://example.com/loans")
        server.agentSend(account, "Read [our terms](https://example.com/terms)")
        server.agentSendForm(account, "Loan application")
        server.agentSendStructured(account, JSONObject("""{"type":"vertical","elements":[{"type":"text","text":"Pick one"},
            {"type":"button","title":"Call me","click":{"actions":[{"type":"publishText","text":"Call me"}]}}]}"""))
        host.until("four announcements") { announced.size == 4 }
        // Plain links get ". link" appended, a markdown link is announced by its text only, and a
        // form adds a hint to tap it.
        assertEquals(listOf("Agent Ann: See https://example.com/loans. link", "Agent Ann: Read our terms. link",
            "Agent Ann: Loan application. Secure form, tap to fill in"), announced.take(3).map { it.toString() })
        assertTrue(announced[3].toString(), announced[3].contains("Pick one"))
        val list = screen.findViewById<RecyclerView>(R.id.lpui_recycler_view)
        val texts = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.lpui_message_text)?.text?.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("See https://example.com/loans", "Read our terms", "Loan application")))
        // Takes the first button found inside structured content; clicking it publishes its text.
        val button = (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findViewById<View>(R.id.lpui_structured_content)?.findButton() }
        button.performClick()
        host.until("the action's text") { lastMessage().getJSONObject("event").optString("message") == "Call me" }
    }

    /**
     * Depth-first search that returns the view itself if it is a Button, or otherwise the first
     * Button among its descendants.
     */
    private fun View.findButton(): Button? = this as? Button ?: (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findButton() } }
}
