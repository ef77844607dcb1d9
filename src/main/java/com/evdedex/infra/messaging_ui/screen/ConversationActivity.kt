/*
 * Drives the conversation screen around the shared EvdeDex.conversation. onCreate builds the
 * adapter and the optional welcome message, registers refresh as a conversation listener,
 * connects, and draws once. Each refresh re-reads the agent and messages and passes them to
 * MessagesAdapter. It also announces agent messages not shown before, updates the typing decorator
 * and title, and opens the rating dialog for a newly resolved conversation. Co-browse broadcasts,
 * picked files and structured content actions become calls on the same conversation.
 */
package com.evdedex.infra.messaging_ui.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.ForegroundService
import com.evdedex.infra.LPConversationHistoryMaxDaysDateType
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.accessibility.AccessibilityAnnouncer
import com.evdedex.infra.messaging_ui.utils.getAccessibilityMessage
import com.evdedex.infra.messaging_ui.view.adapter.MessagesAdapter
import com.evdedex.infra.messaging_ui.view.decorators.AgentIsTypingDecorator
import com.evdedex.infra.model.LPWelcomeMessage.MessageFrequency
import com.evdedex.messaging.model.MessagingChatMessage
import com.evdedex.messaging.model.MessagingChatMessage.MessageType
import com.evdedex.messaging.sdk.api.EvdeDex
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * The conversation screen (EvdeDex.showConversation): connects with the given sign-in, lists the
 * brand's messages within the history's max days after the welcome message, sends what the
 * consumer types, shows the agent's name, whether the agent types, announces new agent messages,
 * and asks for a rating once the agent resolves the conversation. The consumer attaches a file
 * through the system picker; structured content's actions publish text or open a link; a co-browse
 * bubble's join opens the co-browse screen, its reject declines or ends the call
 * (BROADCAST_COBROWSE_WEBVIEW).
 */
class ConversationActivity : AppCompatActivity() {
    /**
     * Read anew on each access; the screen needs EvdeDex.conversation set, otherwise !! throws.
     */
    private val conversation get() = EvdeDex.conversation!!
    private val params: ConversationViewParams get() = EvdeDex.viewParams
    private lateinit var list: RecyclerView
    private lateinit var adapter: MessagesAdapter
    private val typing = AgentIsTypingDecorator()
    /**
     * Built once in onCreate and merged into every refresh; the adapter and refresh tell it apart
     * by identity (===), not by event id.
     */
    private var welcome: MessagingChatMessage? = null
    /**
     * False until the first refresh ends, so messages already stored when the screen opens are not
     * announced.
     */
    private var loaded = false
    /**
     * The resolved conversation id the rating was last asked for. Starting it at the current id
     * keeps an already-resolved conversation from prompting when the screen opens.
     */
    private var csatAskedFor: String? = null
    private val update = Runnable { refresh() }
    /**
     * The lambda uses list, so announce works only after onCreate has assigned it.
     */
    var announcer = AccessibilityAnnouncer { list.announceForAccessibility(it) }
    private val coBrowse = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val dialogId = intent.getStringExtra("dialogId") ?: return
            // A broadcast without join declines or ends the call, passing its action extra to
            // closeCoBrowse; a broadcast without dialogId is ignored.
            if (!intent.getBooleanExtra("join", false)) return conversation.closeCoBrowse(dialogId, intent.getStringExtra("action"))
            conversation.joinCoBrowse(dialogId)
            startActivity(Intent(context, CoBrowseActivity::class.java).putExtra(CoBrowseActivity.EXTRA_URL, intent.getStringExtra("url"))
                .putExtra(CoBrowseActivity.EXTRA_AGENT_NAME, conversation.agent?.nickName))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lpmessaging_ui_conversation)
        // Held weakly, so the companion does not keep a finished screen in memory.
        shown = WeakReference(this)
        // Pressing a quick-reply option sends its value as an ordinary text message.
        adapter = MessagesAdapter(this) { send(it) }
        adapter.brandId = conversation.brandId
        adapter.onAction = ::onAction
        adapter.files = conversation::getFile
        // Registered here and unregistered in onDestroy; the two must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(coBrowse, IntentFilter("BROADCAST_COBROWSE_WEBVIEW"))
        findViewById<Button>(R.id.lpui_attach_file).setOnClickListener {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_FILE)
        }
        // The welcome shows if its text is non-empty and either it repeats every conversation or
        // nothing is stored yet. Any other frequency shows it only on an empty conversation.
        params.lpWelcomeMessage?.takeIf { !it.welcomeMessage.isNullOrEmpty() }
            ?.takeIf { it.messageFrequency == MessageFrequency.EVERY_CONVERSATION || conversation.getMessages().isEmpty() }?.let {
                // Stamped with the current time, so sorting by timestamp places it after every
                // older stored message.
                welcome = MessagingChatMessage(null, it.welcomeMessage!!, System.currentTimeMillis(), null, null, MessageType.AGENT)
                adapter.welcome = welcome
                adapter.options = it.messageOptions
            }
        list = findViewById<RecyclerView>(R.id.lpui_recycler_view).also {
            it.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
            it.adapter = adapter
            it.addItemDecoration(typing)
        }
        val input = findViewById<EditText>(R.id.lpui_enter_message_text)
        findViewById<Button>(R.id.lpui_enter_message_send).setOnClickListener {
            // Blank or whitespace-only input is not sent, but the field is cleared either way.
            input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { send(it) }
            input.text = null
        }
        csatAskedFor = conversation.resolvedConversationId
        // The listener is added before connect so that updates raised while connecting reach
        // refresh; the direct call then draws what is already stored.
        conversation.listeners.add(update)
        conversation.connect(EvdeDex.authParams)
        refresh()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, a cancelled picker or an empty result end here without sending.
        val picked = data?.data?.takeIf { requestCode == PICK_FILE && resultCode == RESULT_OK } ?: return
        conversation.sendFile(picked, params.campaignInfo)
    }

    /** A structured content action: publishText sends its text, link opens its URI. */
    private fun onAction(click: JSONObject) {
        // Actions run in array order; a click without an actions array does nothing and unknown
        // types are skipped.
        val actions = click.optJSONArray("actions") ?: return
        for (i in 0 until actions.length()) actions.getJSONObject(i).let {
            when (it.optString("type")) {
                "publishText" -> send(it.getString("text"))
                "link" -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.getString("uri"))))
            }
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(coBrowse)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The brand counts as in the foreground only between onResume and onPause.
        ForegroundService.getInstance().setBrandForeground(conversation.brandId, true)
    }

    override fun onPause() {
        super.onPause()
        ForegroundService.getInstance().setBrandForeground(conversation.brandId, false)
    }

    override fun finish() {
        super.finish()
        // Taken off the listeners here rather than in onDestroy.
        conversation.listeners.remove(update)
        conversation.callback.onConversationFragmentClosed()
    }

    private fun send(text: String) = conversation.sendMessage(text, params.campaignInfo)

    private fun refresh() {
        val agent = conversation.agent
        adapter.agent = agent
        // History filtering applies to stored messages only; the welcome is added afterwards, so
        // it is never filtered out.
        val added = adapter.setMessages((withinHistory(conversation.getMessages(), params) + listOfNotNull(welcome)).sortedBy { it.timeStamp })
        // Only types whose name starts with AGENT are announced, and the welcome is left out.
        if (loaded) added.filter { it.messageType.name.startsWith("AGENT") && it !== welcome }.forEach {
            announcer.announce("${getString(R.string.lp_accessibility_agent)} ${agent?.nickName.orEmpty()}: ${it.getAccessibilityMessage(this)}")
        }
        loaded = true
        agent?.nickName?.takeIf { it.isNotEmpty() }?.let { title = it }
        typing.setAgentIsTyping(conversation.isAgentTyping, agent?.avatarUrl.orEmpty())
        list.invalidateItemDecorations()
        list.scrollToPosition(adapter.itemCount - 1)
        // Each distinct resolved id asks once: the same id again is skipped, while a new one
        // updates csatAskedFor and opens the dialog.
        conversation.resolvedConversationId?.takeIf { it != csatAskedFor }?.let {
            csatAskedFor = it
            askForCsat()
        }
    }

    /** The feedback screen: submit sends the stars, skip skips the survey, dismissing closes it unanswered. */
    private fun askForCsat() {
        val view = layoutInflater.inflate(R.layout.lpmessaging_ui_feedback, null)
        val stars = view.findViewById<RatingBar>(R.id.lpui_feedback_rating_bar)
        // Submit sends the stars as an Int, so 3.5 becomes 3; skip sends 0.
        AlertDialog.Builder(this).setTitle(R.string.lp_feedback_question).setView(view)
            .setPositiveButton(R.string.lp_feedback_submit) { _, _ -> conversation.sendCsat(stars.rating.toInt()) }
            .setNegativeButton(R.string.lp_feedback_skip) { _, _ -> conversation.sendCsat(0) }
            .setOnCancelListener { conversation.dismissCsat() }
            .show()
    }

    companion object {
        /**
         * 86,400,000 milliseconds.
         */
        private const val DAY = 24 * 60 * 60 * 1000L
        private const val PICK_FILE = 1

        /** The screen on show, which hideConversation closes. */
        @JvmStatic
        var shown: WeakReference<ConversationActivity>? = null
            /**
             * Only onCreate assigns it.
             */
            private set

        /** The messages of the open conversation and of past ones that started (or ended) within the max days. */
        fun withinHistory(messages: List<MessagingChatMessage>, params: ConversationViewParams, now: Long = System.currentTimeMillis()): List<MessagingChatMessage> {
            // A negative maximum turns the filter off and returns every message.
            if (params.historyMaxDays < 0) return messages
            // With historyMaxDays 7, since is now minus 604,800,000 ms.
            val since = now - params.historyMaxDays * DAY
            // Each conversation gets one date: its earliest message for startConversationDate,
            // otherwise its latest. A conversation with messages 10 and 2 days old and a 7-day
            // limit is dropped by the start date and kept by the end date.
            val dates = messages.groupBy { it.conversationId }.mapValues { (_, rows) ->
                if (params.historyMaxDaysType == LPConversationHistoryMaxDaysDateType.startConversationDate) rows.minOf { it.timeStamp } else rows.maxOf { it.timeStamp }
            }
            // Messages without a conversation id are always kept.
            return messages.filter { it.conversationId == null || dates.getValue(it.conversationId) >= since }
        }
    }
}
