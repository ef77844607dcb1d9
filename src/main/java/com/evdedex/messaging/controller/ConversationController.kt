package com.evdedex.messaging.controller

import com.evdedex.api.EvdeDexCallbackImpl
import com.evdedex.api.request.AbstractRequest
import com.evdedex.api.request.ConsumerRequestConversation
import com.evdedex.api.request.PendingMessagesRequest
import com.evdedex.api.request.PublishEvent
import com.evdedex.api.request.UpdateConversationField
import com.evdedex.api.response.types.CloseReason
import com.evdedex.api.response.types.CsatStatus
import com.evdedex.api.response.types.DialogState
import com.evdedex.api.response.types.TTRType
import com.evdedex.api.sdk.LPConversationData
import com.evdedex.infra.CampaignInfo
import com.evdedex.infra.ForegroundService
import com.evdedex.infra.Infra
import com.evdedex.infra.ICallback
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.database.tables.FilesTable
import com.evdedex.infra.database.tables.FilesTable.LoadStatus
import com.evdedex.infra.model.types.AuthFailureReason
import com.evdedex.infra.model.types.FailureReason
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.LPFileBody
import com.evdedex.infra.network.http.request.HttpPutRequest
import com.evdedex.infra.preferences.AuthPreferences
import com.evdedex.messaging.LpError
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.background.CoBrowseManager
import com.evdedex.messaging.background.filesharing.FileSharingType
import com.evdedex.messaging.commands.pusher.SendReadAcknowledgementCommand
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionCallback
import com.evdedex.messaging.model.AgentData
import com.evdedex.messaging.model.AmsMessages
import com.evdedex.messaging.model.CoBrowseMetadata
import com.evdedex.messaging.model.MessagingChatMessage
import com.evdedex.messaging.model.MessagingChatMessage.MessageType
import com.evdedex.messaging.utils.FileSharingUtils
import com.evdedex.messaging.utils.MessagingConst
import android.net.Uri
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The conversation engine of one brand: connects the account (Messaging.connect, which signs the
 * consumer in), then keeps the conversation socket ("messaging" service) and its state: connected,
 * the open conversation, the agent, whether the agent types. The consumer's and the agent's
 * messages are stored per brand (AmsMessages). The host hears of each change through [callback],
 * the conversation screen through [listeners] (then reads the state and getMessages), both on the
 * main thread.
 *
 * The socket takes AbstractRequest envelopes and answers {"kind": "resp", "reqId", "code", "body"};
 * it notifies {"kind": "notification", "type", "body"}: a conversation change {"conversationId",
 * "state": OPEN|CLOSE, "closeReason"?, "agent": {"id", "name", "avatarUrl"}?, "dialogs"?: [{"dialogId",
 * "dialogType": COBROWSE, "state", "creationTs", "metaData" (CoBrowseMetadata)}]} or a messaging
 * event {"conversationId", "eventId", "originatorId", "role": CONSUMER|AGENT, "serverTimestamp",
 * "event": {"type": "ContentEvent", "contentType", "message", "metadata"?} | {"type":
 * "RichContentEvent", "content"} | {"type": "ChatStateEvent", "chatState"}}. A ContentEvent's
 * contentType tells a secure form invitation (its message {"title", ...}) and a shared file (its
 * message {"relativePath", "fileType", "caption"}) from text; text with a markdown link or a URL
 * is kept as such. On open, PendingMessagesRequest has it send the consumer's conversations and
 * their messages. The consumer's files are kept with their load status (FilesTable) and uploaded
 * (PUT, Bearer token) to the file store, the "swift" service's /api/account/{brand}/files/{name},
 * which answers {"relativePath"}; then their message is published.
 */
class ConversationController(private val messaging: Messaging, val brandId: String, private val appId: String) {
    /**
     * Replaceable. post reads the current one when the event runs on the main thread, not when it
     * was posted.
     */
    var callback = EvdeDexCallbackImpl()
    val listeners = CopyOnWriteArrayList<Runnable>()
    private val messages = AmsMessages(messaging.applicationContext)
    private val files = FilesTable(messaging.applicationContext)

    init {
        // Registers this controller under brandId in messaging.conversations.
        messaging.conversations[brandId] = this
    }

    @Volatile var isConnected = false
        private set
    @Volatile var openConversationId: String? = null
        private set
    @Volatile var resolvedConversationId: String? = null
        private set
    @Volatile var agent: AgentData? = null
        private set
    @Volatile var isAgentTyping = false
        private set

    @Volatile private var socket: WebSocket? = null
    /**
     * Pending answers by request id. Each entry is removed when its answer arrives or its send
     * fails, so it runs at most once.
     */
    private val answers = ConcurrentHashMap<Long, (Int, JSONObject) -> Unit>()
    private val waiting = ArrayList<Runnable>()
    /**
     * requesting is true while one ConsumerRequestConversation is out, so several publishes make
     * one request. Both fields are guarded by the lock on waiting.
     */
    private var requesting = false

    /** Connects (again) with [authParams], then opens the socket. */
    fun connect(authParams: LPAuthenticationParams?) {
        // Code 1000 is a normal closure. The old socket stays in socket until openSocket replaces
        // it.
        socket?.close(1000, null)
        messaging.connect(brandId, authParams, object : BaseAmsAccountConnectionCallback() {
            override fun onTaskSuccess() = openSocket()
            // Overridden empty, so failures without a reason are dropped; the overload below does
            // not call it.
            override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) {}
            override fun onTaskError(taskType: TaskType, error: LpError, reason: FailureReason?, exception: Exception?) {
                // Only an expired token is acted on; other failures change nothing here.
                if (reason == AuthFailureReason.TOKEN_EXPIRED) tokenExpired()
            }
        }, true)
    }

    /** The brand's stored messages, oldest first. */
    fun getMessages(): List<MessagingChatMessage> = messages.getMessages(brandId)

    /** Sends the consumer's [text] in the open conversation, or in a new one asked for with [campaignInfo]. */
    fun sendMessage(text: String, campaignInfo: CampaignInfo?) {
        val eventId = UUID.randomUUID().toString()
        messages.save(brandId, MessagingChatMessage(messaging.amsUsers.getConsumerId(brandId), text, System.currentTimeMillis(),
            openConversationId, eventId, MessageType.CONSUMER))
        // An empty post tells callback nothing new, but it makes listeners reload and show the
        // saved message before it is sent.
        post {}
        publish(eventId, text, MessagingConst.VALUE_TEXT_PLAIN, campaignInfo)
    }

    /** Shares the consumer's picked file ([uri]): kept, uploaded to the file store, then published as with sendMessage. */
    fun sendFile(uri: Uri, campaignInfo: CampaignInfo?) {
        val context = messaging.applicationContext
        // Lower-cased extension of the last path segment, so "IMG.JPG" gives "jpg". With no dot
        // the extension is "" and the copy is named "eventId.".
        val extension = uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()
        val eventId = UUID.randomUUID().toString()
        // Named by event id, so the copy, its row and the uploaded name share one key.
        val copy = File(context.filesDir, "lp_files/$eventId.$extension").apply { parentFile!!.mkdirs() }
        // Copied first so resendFile can upload again from the app's own files.
        context.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        val rowId = files.add(copy.path, extension, eventId)
        messages.save(brandId, MessagingChatMessage(messaging.amsUsers.getConsumerId(brandId), "", System.currentTimeMillis(),
            openConversationId, eventId, fileMessageType(extension)))
        upload(files.get(rowId)!!, campaignInfo)
    }

    /** Uploads the consumer's file again after a failed upload; false when [rowId] is no failed file of [eventId]. */
    fun resendFile(eventId: String?, rowId: Long): Boolean {
        // Only a FAILED row of the same event is resent; an uploading or completed row returns
        // false.
        val file = files.get(rowId)?.takeIf { it.eventId == eventId && it.loadStatus == LoadStatus.FAILED } ?: return false
        upload(file, null)
        return true
    }

    /** The consumer's file of a message, if kept here. */
    fun getFile(eventId: String?): FilesTable.File? = files.getByEventId(eventId)

    /** The consumer joins the co-browse dialog (its call). */
    fun joinCoBrowse(dialogId: String) = changeDialog(dialogId, null, DialogState.OPEN)

    /** The consumer declines (declineCall) or leaves (endCall) the co-browse dialog, which closes it. */
    fun closeCoBrowse(dialogId: String, action: String?) = changeDialog(dialogId, action, DialogState.CLOSE)

    private fun changeDialog(dialogId: String, cause: String?, state: DialogState) =
        send(UpdateConversationField(dialogId, openConversationId, UpdateConversationField.DIALOG_CHANGE_FIELD, cause, state))

    private fun fileMessageType(extension: String) =
        if (FileSharingUtils.isDocumentType(FileSharingType.getFileTypeFromExtension(extension))) MessageType.CONSUMER_DOCUMENT else MessageType.CONSUMER_IMAGE

    private fun upload(file: FilesTable.File, campaignInfo: CampaignInfo?) {
        // UPLOADING is stored and shown before the request goes out.
        files.setStatus(file.rowId, LoadStatus.UPLOADING)
        post {}
        val accounts = messaging.mAccountsController
        // The stored name is eventId.fileType; for example, "e1" and "pdf" give files/e1.pdf.
        val request = HttpPutRequest("https://${accounts.getServiceUrl(brandId, "swift")}/api/account/$brandId/files/${file.eventId}.${file.fileType}")
        request.addHeader("Authorization", "Bearer ${accounts.getToken(brandId)}")
        request.certificatePinningKeys = accounts.getCertificatePinningKeys(brandId)
        request.body = LPFileBody(File(file.localPath).readBytes(), "application/octet-stream")
        request.callback = object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                val path = JSONObject(value!!).getString("relativePath")
                // COMPLETED is set only after relativePath was read.
                files.setStatus(file.rowId, LoadStatus.COMPLETED)
                // A resent file passes no campaignInfo, so if it needs a new conversation that
                // conversation is asked for without a campaign.
                publish(file.eventId, JSONObject().put("relativePath", path).put("fileType", file.fileType).put("caption", "").toString(), HOSTED_FILE, campaignInfo)
                post {}
            }

            override fun onError(exception: Exception?) {
                files.setStatus(file.rowId, LoadStatus.FAILED)
                post { onError(TaskType.CONVERSATION, "upload: ${exception?.message}") }
            }
        }
        HttpHandler.execute(request)
    }

    /** Publishes in the open conversation, or in a new one asked for with [campaignInfo]. */
    private fun publish(eventId: String, text: String, contentType: String, campaignInfo: CampaignInfo?) {
        // Reads openConversationId when it runs, so a queued publish goes to the conversation that
        // started.
        val publish = Runnable { send(PublishEvent(openConversationId, eventId, text, contentType)) }
        synchronized(waiting) {
            // Sent at once while a conversation is open. Otherwise it is queued, and only the
            // first queued publish asks for a conversation.
            if (openConversationId != null) return publish.run()
            waiting.add(publish)
            if (requesting) return
            requesting = true
        }
        // Clears requesting and takes the queue under the lock. The queue runs only for a started
        // conversation; on failure (id null) queued publishes are dropped.
        val started = { id: String? ->
            openConversationId = id
            synchronized(waiting) { requesting = false; waiting.toList().also { waiting.clear() } }.let { if (id != null) it.forEach(Runnable::run) }
        }
        send(ConsumerRequestConversation(appId, TTRType.NORMAL, brandId, null, campaignInfo), { started(null) }) { body ->
            val id = body.getString("conversationId")
            post { onConversationStarted(LPConversationData(id)) }
            started(id)
        }
    }

    /** Answers the resolved conversation's survey: [stars] (1 to 5), or skips it when below 1. */
    fun sendCsat(stars: Int) {
        // Works only after a conversation closed in this controller; before that an error is
        // posted and nothing is sent.
        val id = resolvedConversationId ?: return post { onError(TaskType.CONVERSATION, "No resolved conversation") }
        // Stars of 0 or below count as a skip, sent as rate -1 with SKIPPED; 4 is sent as FILLED
        // with rate 4. Values above 5 are sent as they are.
        val filled = stars > 0
        send(UpdateConversationField(id, UpdateConversationField.CONVERSATION_CSAT_RATE, if (filled) stars else -1, -1,
            if (filled) CsatStatus.FILLED else CsatStatus.SKIPPED)) {
            post { if (filled) onCsatSubmitted(id, stars) else onCsatSkipped() }
        }
    }

    /** The survey was closed unanswered. */
    fun dismissCsat() = post { onCsatDismissed() }

    /** Deletes the stored messages; false, keeping them, while a conversation is open. */
    fun clearHistory(): Boolean {
        if (openConversationId != null) return false
        messages.clear(brandId)
        post {}
        return true
    }

    private fun openSocket() {
        val accounts = messaging.mAccountsController
        socket = HttpHandler.openWebSocket("wss://${accounts.getServiceUrl(brandId, "messaging")}/ws_api/account/$brandId/messaging/consumer",
            accounts.getToken(brandId), accounts.getCertificatePinningKeys(brandId), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    isConnected = true
                    post { onConnectionChanged(true) }
                    // Asks again on every open, reconnects included, for the consumer's
                    // conversations and messages.
                    send(PendingMessagesRequest())
                }

                override fun onMessage(webSocket: WebSocket, text: String) = receive(JSONObject(text))

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Completes the close handshake the server began.
                    webSocket.close(1000, null)
                    if (code == TOKEN_EXPIRED) tokenExpired()
                    closed(webSocket)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A 401 handshake answer means an expired token. Other failures are reported
                    // only for the current socket, so a replaced socket fails silently.
                    if (response?.code == 401) tokenExpired() else if (webSocket === socket) post { onError(TaskType.SOCKET, t.message) }
                    closed(webSocket)
                }
            })
    }

    private fun closed(webSocket: WebSocket) {
        // Acts only for the current socket and only once, so a close after a failure, or the close
        // of an old socket, posts nothing.
        if (webSocket !== socket || !isConnected) return
        isConnected = false
        post { onConnectionChanged(false) }
    }

    private fun tokenExpired() {
        // A null token runs no listeners, so later runWhenAuthenticated calls wait for a new one.
        // Dropping the cached consumer stops the next sign-in from reusing it.
        messaging.mAccountsController.getAccount(brandId)?.token = null
        AuthPreferences.getInstance(messaging.applicationContext).setCachedConsumer(brandId, null)
        post { onTokenExpired() }
    }

    /** Sends [request]; a success answer's body goes to [answered], a failure is reported after [failed]. */
    private fun send(request: AbstractRequest, failed: () -> Unit = {}, answered: (JSONObject) -> Unit = {}) {
        // Registered before sending, so an answer that arrives at once finds it.
        answers[request.requestId] = { code, body ->
            if (code < 300) answered(body) else {
                failed()
                post { onError(TaskType.CONVERSATION, "${request.messageType}: ${body.optString("message")}") }
            }
        }
        // With no socket, or when send refuses the frame, the request is answered 503 "not
        // connected" at once. remove keeps it from running twice.
        if (socket?.send(request.toJsonString()) != true) answers.remove(request.requestId)?.invoke(503, JSONObject().put("message", "not connected"))
    }

    private fun receive(json: JSONObject) {
        val body = json.optJSONObject("body") ?: JSONObject()
        when {
            // A resp without a code counts as 200; an unknown reqId is ignored.
            json.optString("kind") == "resp" -> answers.remove(json.getLong("reqId"))?.invoke(json.optInt("code", 200), body)
            // Any other frame with "event" is a messaging event; every remaining frame is a
            // conversation change.
            body.has("event") -> messagingEvent(body)
            else -> conversationChanged(body)
        }
    }

    private fun conversationChanged(body: JSONObject) {
        val id = body.getString("conversationId")
        val dialogs = body.optJSONArray("dialogs")
        for (i in 0 until (dialogs?.length() ?: 0)) {
            val dialog = dialogs!!.getJSONObject(i).takeIf { it.optString("dialogType") == "COBROWSE" } ?: continue
            // dialogId is copied into metaData, so both CoBrowseMetadata and the saved message
            // carry it.
            val metadata = dialog.getJSONObject("metaData").put("dialogId", dialog.getString("dialogId"))
            CoBrowseManager.instance.update(brandId, CoBrowseMetadata(metadata), dialog.optString("state") == "OPEN")
            // Saved with the dialog id as its event id.
            messages.save(brandId, MessagingChatMessage(null, "", dialog.getLong("creationTs"), id, dialog.getString("dialogId"), MessageType.COBROWSE, metadata.toString()))
            // The repaint is posted while handling the last dialog, so a skipped last dialog posts
            // nothing here.
            if (i == dialogs.length() - 1) post {}
        }
        if (body.getString("state") == "CLOSE") {
            // A close of any other conversation changes nothing more; its dialogs above are still
            // stored.
            if (id != openConversationId) return
            openConversationId = null
            // The closed conversation becomes the one sendCsat answers.
            resolvedConversationId = id
            isAgentTyping = false
            // closeReason must name a CloseReason constant, since valueOf throws on any other.
            val reason = body.optString("closeReason").ifEmpty { null }?.let { CloseReason.valueOf(it) }
            return post { onConversationResolved(LPConversationData(id, reason)) }
        }
        // Any state other than CLOSE opens or keeps the conversation, even without an agent.
        openConversationId = id
        val json = body.optJSONObject("agent") ?: return
        val joined = AgentData(json.optString("id"), json.optString("name"), json.optString("avatarUrl").ifEmpty { null })
        // Nothing is posted while the agent equals the known one.
        if (joined == agent) return
        agent = joined
        post { onAgentDetailsChanged(joined) }
    }

    private fun messagingEvent(body: JSONObject) {
        val event = body.getJSONObject("event")
        val byAgent = body.optString("role") == "AGENT"
        if (event.optString("type") == "ChatStateEvent") {
            // A consumer's chat state, or any state but COMPOSING, clears typing.
            val typing = byAgent && event.optString("chatState") == "COMPOSING"
            isAgentTyping = typing
            return post { onAgentTyping(typing) }
        }
        val conversationId = body.getString("conversationId")
        var text = event.optString("message")
        // Order matters. Rich content and the content types are tested before the role, so a
        // consumer's file is typed by its extension and only agent text is checked for links.
        val type = when {
            event.optString("type") == MessagingConst.VALUE_RICH_CONTENT_EVENT ->
                MessageType.AGENT_STRUCTURED_CONTENT.also { text = event.getJSONObject(MessagingConst.KEY_RICH_CONTENT).toString() }
            event.optString(MessagingConst.KEY_CONTENT_TYPE) == SECURE_FORM -> MessageType.AGENT_FORM
            event.optString(MessagingConst.KEY_CONTENT_TYPE) == HOSTED_FILE ->
                JSONObject(text).let { text = it.optString("caption"); fileMessageType(it.getString("fileType")) }
            !byAgent -> MessageType.CONSUMER
            // Tested before URL, because a markdown link also contains a URL.
            MARKDOWN_LINK.containsMatchIn(text) -> MessageType.AGENT_MARKDOWN_HYPERLINK
            URL.containsMatchIn(text) -> MessageType.AGENT_URL
            else -> MessageType.AGENT
        }
        messages.save(brandId, MessagingChatMessage(body.optString("originatorId"), text, body.getLong("serverTimestamp"),
            conversationId, body.getString("eventId"), type, event.optJSONArray("metadata")?.toString()))
        // Only agent messages are acknowledged, and only while the brand is in the foreground. The
        // command sends once per conversation.
        if (byAgent && ForegroundService.getInstance().isBrandForeground(brandId)) {
            SendReadAcknowledgementCommand(messaging, brandId, conversationId, null).execute()
        }
        post {}
    }

    /**
     * Runs on the main thread, and every listener runs after the event, even an empty one.
     */
    private fun post(event: EvdeDexCallbackImpl.() -> Unit) = Infra.instance.postOnMainThread {
        callback.event()
        listeners.forEach { it.run() }
    }

    companion object {
        /** Close code of a socket whose token expired. */
        const val TOKEN_EXPIRED = 4401
        /**
         * contentType values that mark a secure form invitation and a shared file; the shared-file
         * value is also used when publishing.
         */
        const val SECURE_FORM = "forms/secure-invitation"
        const val HOSTED_FILE = "hosted/file"
        /** A markdown link, [text](url): group 1 the text, group 2 the URL. */
        val MARKDOWN_LINK = Regex("\\[([^\\]]+)]\\((https?://[^)\\s]+)\\)")
        /**
         * Any http or https URL up to whitespace, tested only after MARKDOWN_LINK.
         */
        private val URL = Regex("https?://\\S+")
    }
}
