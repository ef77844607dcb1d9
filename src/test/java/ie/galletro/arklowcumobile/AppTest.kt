/*
 * Drives the Cordova plugin's exec actions against a local messaging backend. It checks both the
 * results the host records and the conversation screen it opens. Each test begins with cleared
 * auth preferences and pusher state, and the host is created lazily, after that reset. Tests pair
 * each exec call with host.await on text expected in its results and poll other conditions with
 * host.until. The server helpers play the agent's side, resolve conversations and expire tokens.
 */
package ie.galletro.arklowcumobile

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evdedex.infra.Infra
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.accessibility.AccessibilityAnnouncer
import com.evdedex.infra.messaging_ui.screen.ConversationActivity
import com.evdedex.infra.messaging_ui.view.adapter.MessagesAdapter
import com.evdedex.infra.preferences.AuthPreferences
import com.evdedex.infra.utils.DateUtils
import com.evdedex.messaging.backend
import com.evdedex.messaging.commands.pusher.PusherHelper
import com.evdedex.messaging.model.AmsMessages
import com.evdedex.messaging.model.MessagingChatMessage
import com.evdedex.messaging.model.MessagingChatMessage.MessageType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val account = "acc"
    private val context = RuntimeEnvironment.getApplication()
    private val server = backend(account, "acCdnDomain", "pusher", "smt", "idp")
    private val host by lazy { CordovaHost() }

    init {
        AuthPreferences.getInstance(context).clearAll()
        PusherHelper.cleanup()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Every call carries the account and installation id. Extra pairs come later in the map, so
     * they add keys or override these two.
     */
    private fun call(action: String, vararg extra: Pair<String, String>) =
        host.exec(action, JSONObject(mapOf("accountId" to account, "appInstalationId" to "install", *extra)))

    /**
     * entryPoints is passed as a quoted JSON string, and the welcome message offers a single quick
     * reply, "Loans".
     */
    private fun show(vararg extra: Pair<String, String>) =
        call("lpShowConversation", "entryPoints" to "\"sec://help\"", "welcomeMessage" to "Hi", "welcomeButton" to "Loans", *extra)

    private fun ConversationActivity.list() = findViewById<RecyclerView>(R.id.lpui_recycler_view)

    private fun ConversationActivity.type(text: String) {
        findViewById<EditText>(R.id.lpui_enter_message_text).setText(text)
        findViewById<Button>(R.id.lpui_enter_message_send).performClick()
    }

    @Test
    fun initRegistersPushAndBadCallsFail() {
        // Without appInstalationId, init fails. With it and an FCM token, init succeeds and the
        // token is registered for the active consumer and the app package.
        host.exec("lpInit", JSONObject().put("accountId", account))
        host.await("lpInit", "ERROR", "accountId and appInstallId are required")
        call("lpInit", "fcmToken" to "fcm-1")
        host.await("lpInit", "OK", "\"MessagingSDKVersion\":\"5.17.0\"", "\"registerPushNotification\":\"true\"")
        host.until("the push registration") {
            Infra.instance.consumerManager.activeConsumer?.consumerId?.let { server.registeredToken(account, it, context.packageName) } == "fcm-1"
        }
        // An unknown action is rejected with an error that names it.
        call("lpNothing")
        host.await("ERROR", "EvdeDex.lpNothing is not a supported function.")
    }

    @Test
    fun conversationFromShowToHide() {
        call("lpInit")
        host.await("lpInit", "OK")
        show()
        host.await("lpShowConversation", "OK")
        val screen = host.screen()
        host.await("\"isConnected\":\"true\"")
        val list = screen.list()
        // The welcome message is the last row. Clicking its first quick reply starts the
        // conversation on campaign 11 and sends "Loans" as the consumer's text.
        val welcome = list.getChildAt(list.childCount - 1) as ViewGroup
        welcome.findViewById<LinearLayout>(R.id.lpui_quick_replies).getChildAt(0).performClick()
        host.await("onConversationStarted")
        assertEquals(11, server.conversation(account)!!.getJSONObject("campaignInfo").getInt("campaignId"))
        assertTrue(list.getChildAt(list.childCount - 1).contentDescription.startsWith("You: Loans, "))

        val announced = ArrayList<CharSequence>()
        // Replacing the announcer captures accessibility announcements, so the agent message can
        // be checked to be announced exactly once.
        screen.announcer = AccessibilityAnnouncer { announced.add(it) }
        server.agentJoin(account, "Ann")
        host.await("onConversationWindowActive", "nickName=Ann")
        assertEquals("Ann", screen.title)
        server.agentTyping(account, true)
        host.await("\"agentIsTyping\":\"true\"")
        // While the agent types, only the last row gets bottom decoration space; every other row
        // keeps 0.
        host.until("the typing indicator's space") { list.layoutManager!!.getBottomDecorationHeight(list.getChildAt(list.childCount - 1)) > 2 }
        assertEquals(listOf(0), (0 until list.childCount - 1).map { list.layoutManager!!.getBottomDecorationHeight(list.getChildAt(it)) }.distinct())
        server.agentSend(account, "How can I help?")
        host.until("the announcement") { announced.isNotEmpty() }
        assertEquals(listOf<CharSequence>("Agent Ann: How can I help?"), announced)
        assertTrue(list.getChildAt(list.childCount - 1).contentDescription.startsWith("Agent Ann: How can I help?, "))

        // The screen is in the foreground: the agent's message is acknowledged as read.
        host.until("the read acknowledgement") { server.unreadCount(account) == 0 }
        call("lpGetUnreadMessagesCount")
        host.await("lpGetUnreadMessagesCount", "OK", "\"unreadMessages\":\"0\"")
        // Clearing history is refused while the conversation is open; it succeeds at the end,
        // after the screen is hidden.
        call("lpClearHistory")
        host.await("lpClearHistory", "ERROR")
        // Three ways to close the CSAT dialog: rate 4 stars and submit, press the negative button,
        // or cancel.
        val answers = listOf<(AlertDialog) -> Unit>(
            { it.findViewById<RatingBar>(R.id.lpui_feedback_rating_bar)!!.rating = 4f; it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() },
            { it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() },
            { it.cancel() })
        for ((i, answer) in answers.withIndex()) {
            // Later rounds need a fresh message, since the previous conversation was resolved.
            if (i > 0) screen.type("again").also { host.await("onConversationStarted") }
            server.resolve(account)
            host.await("onConversationResolved")
            answer(ShadowDialog.getLatestDialog() as AlertDialog)
            host.await("onCsatWindowClosed", if (i == 0) "\"starRating\":\"4\"" else "")
            val csat = server.conversation(account)!!.optJSONObject("csat")
            // Expected csat per round: rate "4", then status "SKIPPED", then no csat object when
            // the dialog is cancelled.
            assertEquals(listOf("4", "SKIPPED", null)[i], csat?.let { if (i == 0) it.get("csatRate").toString() else it.getString("status") })
        }

        // Once the tokens expire, sending a message reports a CONVERSATION error; lpReconnect then
        // answers OK.
        server.expireTokens()
        host.await("onTokenExpired")
        screen.type("anyone?")
        host.await("onError", "CONVERSATION")
        call("lpReconnect")
        host.await("lpReconnect", "OK")
        // Hiding reports onConversationWindowClosed and OK, and finishes the screen.
        call("lpHideConversation")
        host.await("onConversationWindowClosed")
        host.await("lpHideConversation", "OK")
        assertTrue(screen.isFinishing)
        call("lpClearHistory")
        host.await("lpClearHistory", "OK")
    }

    @Test
    fun campaignReusedPerAuthKindAndMissingEngagementFails() {
        call("lpInit")
        host.await("lpInit", "OK")
        show()
        host.await("lpShowConversation", "OK")
        host.screen()
        // An unmatched entry point with no authentication still opens the screen and succeeds, and
        // the new FCM token gets registered.
        show("entryPoints" to "\"sec://none\"", "fcmToken" to "fcm-2")
        assertNotNull(shadowOf(host.activity).nextStartedActivity)
        host.await("lpShowConversation", "OK")
        host.until("the push registration") {
            Infra.instance.consumerManager.activeConsumer?.consumerId?.let { server.registeredToken(account, it, context.packageName) } == "fcm-2"
        }
        // With an authentication code, the unmatched entry point fails with No engagement found.
        show("entryPoints" to "\"sec://none\"", "openIdCode" to server.issueAuthCode("alice"), "jwtIssuer" to "issuer")
        host.await("lpShowConversation", "ERROR", "No engagement found")
        assertTrue(host.results.none { it.contains("lpShowConversation") })
    }

    @Test
    fun historyWithinMaxDaysWithDateHeaders() {
        call("lpInit")
        host.await("lpInit", "OK")
        // Four agent messages sit at 120, 36, 12 and 11 hours before the start of today. With
        // maxHistDays 3, the 120-hour one, five days back, is left out.
        val today = DateUtils.getBeginningOfDayTime(System.currentTimeMillis())
        val hour = 3_600_000L
        AmsMessages(context).apply {
            listOf("old" to today - 120 * hour, "two days" to today - 36 * hour, "yesterday" to today - 12 * hour, "later" to today - 11 * hour)
                .forEachIndexed { i, (text, time) -> save(account, MessagingChatMessage("a", text, time, if (i == 0) "c1" else "c2", "e$i", MessageType.AGENT)) }
        }
        show("maxHistDays" to "3")
        host.await("lpShowConversation", "OK")
        val screen = host.screen()
        host.await("\"isConnected\":\"true\"")
        screen.type("mine")
        // A snapshot taken before sending, so the wait ends once the sent message adds a row.
        val rows = (screen.list().adapter as MessagesAdapter).rows.map { it.messagingChatMessage }
        host.until("the sent message") { rows.size < (screen.list().adapter as MessagesAdapter).rows.size }
        val shown = (screen.list().adapter as MessagesAdapter).rows.map { it.messagingChatMessage }
        // Headers precede the message two days back, yesterday's pair, and the welcome "Hi" with
        // the sent message; the second header reads Yesterday.
        assertEquals(listOf("H", "two days", "H", "yesterday", "later", "H", "Hi", "mine"), shown.map { if (it.messageType == MessageType.DATE_HEADER) "H" else it.message })
        assertEquals("Yesterday", shown[2].message)
    }
}
