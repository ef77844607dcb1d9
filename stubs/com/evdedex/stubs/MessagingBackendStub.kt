// Stand-in for the messaging backend, servers that can't be had: an HTTPS server on 127.0.0.1 at
// an ephemeral port (or the given one), with a self-signed certificate that the JDK's keytool
// makes at run time (one per process). Tests and examples start it, call trustCertificate() as a
// host would install a certificate, and point the SDK at `domain`.
// Event manager ("Bearer <token>"): POST /api/account/{account}/events keeps a JSON array of
// events; GET on the same path returns them.
// CSDS: GET /csdr/account/{account}/service/baseURI.json -> {"baseURIs": [{"service", "baseURI"}]},
// the domains set with setService.
// Connectors: GET /api/account/{account}/configuration/le-connectors/all-connectors -> the
// connectors added with addConnector: [{"id", "type", "configuration"}].
// Pusher ("Bearer <token>"), per consumer: GET .../device/isRegistered?appId&consumerId ->
// {"isRegistered", "deviceToken"}; GET .../device/unread-messages-count?appId&consumerId ->
// {conversationId: count}; PUT .../device/clear-badge-count {"consumerId"} -> the ids of the
// conversations with unread messages, empty when none; PUT .../device/read-ack {"consumerId",
// "conversationId"} zeroes that conversation's count.
// Monitoring: POST /api/account/{account}/app/{app}/engagement {"identities", "entryPoints",
// "sessionId", "visitorId"} -> {"pageId", "sessionId", "visitorId", "engagementDetails": [{"campaignId",
// "engagementId", "contextId", "connectorId"}]} for the engagements (addEngagement) whose entry
// points include one sent; PUT .../app/{app}/report keeps the body and returns the ids. Unknown
// session or visitor ids are issued anew; the ids issued are remembered.
// Sign-in: POST /api/account/{account}/authenticate {} issues an un-authenticated consumer and its
// token; {"authCode", "connectorId"} exchanges a code from issueAuthCode, through one of the
// account's connectors, for a token of the consumer derived from the code's subject; unknown or
// expired codes and unknown connectors get 401. -> {"token", "consumerId"}. Pusher routes also take
// these tokens (until expireTokens); POST .../device/register {"consumerId", "appId", "deviceToken"}
// registers a device.
// Conversation socket (WebSocket over TLS, at socketDomain, the "messaging" service):
// /ws_api/account/{account}/... with "Authorization: Bearer <consumer token>" (else 401). Requests
// {"kind": "req", "id", "type", "body"} get {"kind": "resp", "reqId", "code", "body"}:
// cm.ConsumerRequestConversation opens a conversation (keeping its campaignInfo) unless one is
// open -> {"conversationId"}; ms.PublishEvent {"conversationId", "eventId", "event"} adds the
// consumer's message; cm.UpdateConversationField keeps a resolved conversation's field (CSAT);
// GeneralType sends the consumer's conversations and messages. Changes reach the consumer's
// sockets as {"kind": "notification", "type", "body"}: cqm.ExConversationChangeNotification
// {"conversationId", "state", "agent"?, "closeReason"?}, ms.MessagingEventNotification
// {"conversationId", "sequence", "eventId", "originatorId", "role", "serverTimestamp", "event"}.
// agentJoin, agentTyping, agentSend and resolve act as the agent on the account's open
// conversation; each agent message counts as unread for the consumer. agentSend's text may hold a
// URL or a markdown link [text](url); agentSendForm sends a secure form invitation (ContentEvent,
// contentType forms/secure-invitation, message {"title", "formId", "invitationId"}),
// agentSendStructured structured content (RichContentEvent {"content"}).
// Co-browse: agentCoBrowse opens a voice or video call dialog in the open conversation, an invite
// (sessionState INVITED) or a call the consumer can join (ACCEPTED); the conversation's change
// lists it under "dialogs": [{"dialogId", "dialogType": "COBROWSE", "state": OPEN|CLOSE,
// "creationTs", "metaData": {"mode": VOICE_CALL|VIDEO_CALL, "callLink", "sessionState"}}]. The
// consumer's cm.UpdateConversationField {"field": "DialogChange", "dialog": {"dialogId", "state"}}
// joins it (OPEN: JOINED) or closes it (CLOSE: DECLINED, or ENDED once joined). The call link
// names the dialog; no call server answers it.
// File store ("swift" service, consumer tokens): PUT /api/account/{account}/files/{name} keeps the
// bytes -> {"relativePath"} (503 while acceptUploads is false); GET on that path gives them back.
package com.evdedex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class MessagingBackendStub(private val token: String, port: Int = 0) : AutoCloseable {
    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private val ACCOUNT_PATH = Regex("/(?:api|csdr)/account/([^/]+)/(.+)")
        private val keyFile = File(System.getProperty("java.io.tmpdir"), "backend-stub-${ProcessHandle.current().pid()}.p12")

        @Synchronized
        private fun keyStore(): KeyStore {
            if (!keyFile.exists()) {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keyFile.path,
                    "-storepass", String(PASSWORD)).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                check(process.waitFor() == 0) { "keytool failed: $output" }
                keyFile.deleteOnExit()
            }
            return KeyStore.getInstance("PKCS12").apply { FileInputStream(keyFile).use { load(it, PASSWORD) } }
        }

        /** A TLS context that serves this process's certificate; other stand-ins serve with it too. */
        internal fun serverTls(): SSLContext = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore(), PASSWORD) }.keyManagers, null, null)
        }

        /** Makes this process trust its certificate (as the only trusted one). */
        internal fun trustProcessCertificate() {
            val file = File(keyFile.path + ".trust")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("backend-stub", keyStore().getCertificate("server"))
                FileOutputStream(file).use { store(it, PASSWORD) }
            }
            file.deleteOnExit()
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }

    private val keyStore = keyStore()
    private val certificate: Certificate = keyStore.getCertificate("server")
    private val events = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Number of requests received. */
    val requestCount = AtomicInteger()

    /** host:port to point the SDK at. */
    val domain: String get() = "127.0.0.1:${server.address.port}"

    /** Pinning key of the certificate: "sha256/" and the Base64 SHA-256 of its public key. */
    val pin: String = "sha256/" + Base64.getEncoder()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded))

    private val ssl = serverTls()
    private val socketServer = ssl.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())

    /** host:port of the conversation socket, to give as the "messaging" service. */
    val socketDomain: String get() = "127.0.0.1:${socketServer.localPort}"

    init {
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/", ::handle)
        server.start()
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { socketServer.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
            }
        }
    }

    private val services = ConcurrentHashMap<String, MutableMap<String, String>>()
    private val connectors = ConcurrentHashMap<String, JSONArray>()
    private val registrations = ConcurrentHashMap<String, String>()
    private val unread = ConcurrentHashMap<String, MutableMap<String, Int>>()
    private val engagements = ConcurrentHashMap<String, MutableList<Pair<JSONObject, Set<String>>>>()
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val visitors = ConcurrentHashMap.newKeySet<String>()
    private val ids = AtomicInteger(1000)

    /** SDE reports received, per account. */
    val reports = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** Sets the domain that CSDS gives for one service of the account. */
    fun setService(account: String, service: String, baseURI: String) {
        services.getOrPut(account) { ConcurrentHashMap() }[service] = baseURI
    }

    /** Adds a connector; returns the id issued for it. */
    fun addConnector(account: String, type: Int, configuration: JSONObject): String {
        val id = ids.incrementAndGet().toString()
        connectors.getOrPut(account) { JSONArray() }.put(JSONObject().put("id", id).put("type", type).put("configuration", configuration))
        return id
    }

    /** Registers a device token for the consumer's app, as the device's push registration does. */
    fun register(account: String, consumerId: String, appId: String, deviceToken: String) {
        registrations["$account/$consumerId/$appId"] = deviceToken
    }

    /** The device token registered for the consumer's app, if any. */
    fun registeredToken(account: String, consumerId: String, appId: String): String? = registrations["$account/$consumerId/$appId"]

    /** Counts messages the consumer has not read in a conversation. */
    fun addUnread(account: String, consumerId: String, conversationId: String, count: Int) {
        unread.getOrPut("$account/$consumerId") { ConcurrentHashMap() }.merge(conversationId, count, Int::plus)
    }

    /** Adds an engagement offered on the given entry points. */
    fun addEngagement(account: String, campaignId: Long, engagementId: Long, connectorId: String?, vararg entryPoints: String) {
        val details = JSONObject().put("campaignId", campaignId.toString()).put("engagementId", engagementId.toString()).putOpt("connectorId", connectorId)
        engagements.getOrPut(account) { CopyOnWriteArrayList() }.add(details to entryPoints.toSet())
    }

    /** The events kept for an account, in the order received. */
    fun events(account: String): List<JSONObject> = events[account].orEmpty()

    /** Makes this process trust the certificate (as the only trusted one). */
    fun trustCertificate() = trustProcessCertificate()

    private val tokens = ConcurrentHashMap<String, String>()
    private val expired = ConcurrentHashMap.newKeySet<String>()
    private val authCodes = ConcurrentHashMap<String, Pair<String, Long>>()
    private val peers = CopyOnWriteArrayList<Peer>()
    private val conversations = CopyOnWriteArrayList<Conversation>()
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** While false, the file store refuses uploads (503). */
    @Volatile var acceptUploads = true

    /** A route (the path after /api/account/{account}/) that answers 200 with a body that is not JSON. */
    @Volatile var malformed: String? = null

    /** Issues an auth code for [subject], as the host's identity provider would, valid [validMillis]. */
    fun issueAuthCode(subject: String, validMillis: Long = 60_000): String =
        UUID.randomUUID().toString().also { authCodes[it] = subject to System.currentTimeMillis() + validMillis }

    /** Expires every consumer token issued so far; their open sockets are closed with code 4401. */
    fun expireTokens() {
        expired.addAll(tokens.keys)
        peers.forEach { it.close(4401) }
    }

    /** The account's agent messages that no consumer has acknowledged as read. */
    fun unreadCount(account: String): Int = unread.filterKeys { it.startsWith("$account/") }.values.sumOf { it.values.sum() }

    /** As the agent: joins the account's open conversation under [name]. */
    fun agentJoin(account: String, name: String) =
        changed(open(account).apply { agent = JSONObject().put("id", "agent-${ids.incrementAndGet()}").put("name", name) })

    /** As the agent: starts or stops typing in the account's open conversation. */
    fun agentTyping(account: String, typing: Boolean) {
        val conversation = open(account)
        publish(conversation, conversation.agentId(), "AGENT", JSONObject().put("type", "ChatStateEvent").put("chatState", if (typing) "COMPOSING" else "ACTIVE"), null)
    }

    /** As the agent: sends [text] in the account's open conversation; it counts as unread. */
    fun agentSend(account: String, text: String) =
        agentEvent(account, JSONObject().put("type", "ContentEvent").put("contentType", "text/plain").put("message", text))

    /** As the agent: sends a secure form invitation titled [title]. */
    fun agentSendForm(account: String, title: String) = agentEvent(account, JSONObject().put("type", "ContentEvent").put("contentType", "forms/secure-invitation")
        .put("message", JSONObject().put("title", title).put("formId", "form-${ids.incrementAndGet()}").put("invitationId", UUID.randomUUID().toString()).toString()))

    /** As the agent: sends structured content. */
    fun agentSendStructured(account: String, content: JSONObject) = agentEvent(account, JSONObject().put("type", "RichContentEvent").put("content", content))

    private fun agentEvent(account: String, event: JSONObject) {
        val conversation = open(account)
        addUnread(account, conversation.consumerId, conversation.id, 1) // before the consumer can acknowledge it
        publish(conversation, conversation.agentId(), "AGENT", event, null)
    }

    /** As the agent: opens a voice or [video] call dialog, inviting the consumer or (not [invite]) ready to join; gives its id. */
    fun agentCoBrowse(account: String, video: Boolean, invite: Boolean = true): String {
        val conversation = open(account)
        val id = "dialog-${ids.incrementAndGet()}"
        conversation.dialogs.add(JSONObject().put("dialogId", id).put("dialogType", "COBROWSE").put("state", "OPEN").put("creationTs", System.currentTimeMillis())
            .put("metaData", JSONObject().put("mode", if (video) "VIDEO_CALL" else "VOICE_CALL").put("callLink", "https://$domain/cobrowse/$id")
                .put("sessionState", if (invite) "INVITED" else "ACCEPTED")))
        changed(conversation)
        return id
    }

    /** As the agent: resolves the account's open conversation. */
    fun resolve(account: String) = changed(open(account).apply { isOpen = false })

    /** The account's latest conversation: {"id", "open", "campaignInfo"?, "csat"?, "messages", "dialogs"}. */
    fun conversation(account: String): JSONObject? = conversations.lastOrNull { it.account == account }?.let {
        JSONObject().put("id", it.id).put("open", it.isOpen).putOpt("campaignInfo", it.campaign).putOpt("csat", it.csat).put("messages", JSONArray(it.messages))
            .put("dialogs", JSONArray(it.dialogs))
    }

    override fun close() {
        server.stop(0)
        socketServer.close()
        peers.forEach { it.socket.close() }
    }

    private class Conversation(val id: String, val account: String, val consumerId: String, val campaign: JSONObject?) {
        var isOpen = true
        var agent: JSONObject? = null
        var csat: JSONObject? = null
        val messages = CopyOnWriteArrayList<JSONObject>()
        val dialogs = CopyOnWriteArrayList<JSONObject>()

        fun agentId(): String = agent?.getString("id") ?: "agent"

        fun change(): JSONObject = JSONObject().put("conversationId", id).put("state", if (isOpen) "OPEN" else "CLOSE")
            .putOpt("agent", agent).putOpt("closeReason", if (isOpen) null else "AGENT").putOpt("dialogs", if (dialogs.isEmpty()) null else JSONArray(dialogs))
    }

    /** One consumer's socket ("account/consumerId"); writes unmasked frames. */
    private class Peer(val socket: Socket, val consumer: String) {
        private var closeSent = false

        fun send(json: JSONObject) = frame(0x81, json.toString().toByteArray())

        fun close(code: Int) = close(byteArrayOf((code shr 8).toByte(), code.toByte()))

        @Synchronized
        fun close(payload: ByteArray) {
            if (!closeSent) frame(0x88, payload)
            closeSent = true
        }

        @Synchronized
        fun frame(opcode: Int, payload: ByteArray) {
            runCatching { write(opcode, payload) }
        }

        private fun write(opcode: Int, payload: ByteArray) {
            val out = socket.getOutputStream()
            out.write(opcode)
            when {
                payload.size < 126 -> out.write(payload.size)
                payload.size < 65536 -> out.write(byteArrayOf(126, (payload.size shr 8).toByte(), payload.size.toByte()))
                else -> out.write(byteArrayOf(127, 0, 0, 0, 0) + (24 downTo 0 step 8).map { (payload.size shr it).toByte() })
            }
            out.write(payload)
            out.flush()
        }
    }

    private fun InputStream.line(): String =
        generateSequence { read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("").trimEnd('\r')

    /** One socket: the upgrade (with a valid token), then the consumer's frames until it closes. */
    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val head = generateSequence { input.line().ifEmpty { null } }.toList()
        val headers = head.drop(1).associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
        val account = Regex("/ws_api/account/([^/]+)/").find(head.firstOrNull().orEmpty())?.groupValues?.get(1)
        val token = headers["authorization"].orEmpty().removePrefix("Bearer ")
        val consumer = tokens[token]?.takeIf { token !in expired && it.startsWith("$account/") }
        val out = socket.getOutputStream()
        if (consumer == null) return out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        val peer = Peer(socket, consumer)
        peers.add(peer)
        try {
            while (true) {
                val opcode = input.readUnsignedByte() and 0x0f
                val second = input.readUnsignedByte()
                // Only the low 32 bits of a 64-bit length are kept; the WebSocket protocol allows
                // longer frames.
                val length = when (second and 0x7f) { 126 -> input.readUnsignedShort(); 127 -> input.readLong().toInt(); else -> second and 0x7f }
                // Unmasked client frames are read as they are, where the WebSocket protocol has
                // the server close the connection.
                val mask = ByteArray(4).also { if (second and 0x80 != 0) input.readFully(it) }
                val payload = ByteArray(length).also { input.readFully(it) }.mapIndexed { i, b -> (b.toInt() xor mask[i % 4].toInt()).toByte() }.toByteArray()
                // Continuation frames (opcode 0) are dropped, so a fragmented message is not
                // reassembled as the WebSocket protocol requires.
                when (opcode) {
                    1 -> request(peer, JSONObject(String(payload)))
                    8 -> return peer.close(payload)
                    9 -> peer.frame(0x8A, payload)
                }
            }
        } finally {
            peers.remove(peer)
        }
    }

    private fun request(peer: Peer, request: JSONObject) {
        val body = request.optJSONObject("body") ?: JSONObject()
        val (account, consumerId) = peer.consumer.split("/", limit = 2)
        val mine = conversations.filter { it.account == account && it.consumerId == consumerId }
        fun answer(code: Int, reply: JSONObject = JSONObject()) =
            peer.send(JSONObject().put("kind", "resp").put("reqId", request.getLong("id")).put("code", code).put("body", reply))
        fun refuse(message: String) = answer(400, JSONObject().put("message", message))
        when (request.getString("type")) {
            "cm.ConsumerRequestConversation" -> {
                if (mine.any { it.isOpen }) return refuse("a conversation is open")
                val conversation = Conversation("conv-${ids.incrementAndGet()}", account, consumerId, body.optJSONObject("campaignInfo"))
                conversations.add(conversation)
                answer(200, JSONObject().put("conversationId", conversation.id))
                changed(conversation)
            }
            "ms.PublishEvent" -> {
                val conversation = mine.find { it.isOpen && it.id == body.optString("conversationId") } ?: return refuse("no such open conversation")
                answer(200, JSONObject().put("sequence", publish(conversation, consumerId, "CONSUMER", body.getJSONObject("event"), body.optString("eventId"))))
            }
            "cm.UpdateConversationField" -> {
                val field = body.getJSONObject("conversationField")
                if (field.optString("field") == "DialogChange") {
                    val change = field.getJSONObject("dialog")
                    val conversation = mine.find { it.isOpen && it.id == body.optString("conversationId") } ?: return refuse("no such open conversation")
                    val dialog = conversation.dialogs.find { it.getString("dialogId") == change.optString("dialogId") && it.getString("state") == "OPEN" }
                        ?: return refuse("no such open dialog")
                    val metaData = dialog.getJSONObject("metaData")
                    val state = change.getString("state")
                    metaData.put("sessionState", if (state == "OPEN") "JOINED" else if (metaData.getString("sessionState") == "JOINED") "ENDED" else "DECLINED")
                    dialog.put("state", state) // last: a reader that sees the state sees the session's too
                    answer(200)
                    return changed(conversation)
                }
                val conversation = mine.find { !it.isOpen && it.id == body.optString("conversationId") } ?: return refuse("no such resolved conversation")
                conversation.csat = body.getJSONObject("conversationField")
                answer(200)
            }
            "GeneralType" -> {
                answer(200)
                mine.forEach { conversation -> peer.send(notification(conversation.change())); conversation.messages.forEach { peer.send(notification(it)) } }
            }
            else -> refuse("unknown request")
        }
    }

    /** Adds a message (a typing state is only passed on) and sends it to the consumer; gives its sequence. */
    private fun publish(conversation: Conversation, originatorId: String, role: String, event: JSONObject, eventId: String?): Int {
        val sequence = conversation.messages.size
        val message = JSONObject().put("conversationId", conversation.id).put("sequence", sequence)
            .put("eventId", eventId?.ifEmpty { null } ?: "${conversation.id}:$sequence").put("originatorId", originatorId).put("role", role)
            .put("serverTimestamp", System.currentTimeMillis()).put("event", event)
        if (event.optString("type") != "ChatStateEvent") conversation.messages.add(message)
        broadcast(conversation, message)
        return sequence
    }

    private fun changed(conversation: Conversation) = broadcast(conversation, conversation.change())

    private fun broadcast(conversation: Conversation, body: JSONObject) =
        peers.filter { it.consumer == "${conversation.account}/${conversation.consumerId}" }.forEach { it.send(notification(body)) }

    private fun notification(body: JSONObject): JSONObject = JSONObject().put("kind", "notification")
        .put("type", if (body.has("event")) "ms.MessagingEventNotification" else "cqm.ExConversationChangeNotification").put("body", body)

    private fun open(account: String) = conversations.lastOrNull { it.account == account && it.isOpen } ?: error("no open conversation")

    /** Un-authenticated sign-up, or the exchange of an auth code through a connector of the account. */
    private fun signIn(account: String, body: JSONObject): Pair<Int, String> {
        val code = body.optString("authCode")
        val consumerId = if (code.isEmpty()) "U${ids.incrementAndGet()}" else {
            val (subject, expiry) = authCodes[code] ?: return 401 to "unknown auth code"
            if (expiry < System.currentTimeMillis()) return 401 to "auth code expired"
            val known = connectors[account]?.let { list -> (0 until list.length()).any { list.getJSONObject(it).getString("id") == body.optString("connectorId") } }
            if (known != true) return 401 to "unknown connector"
            "A" + MessageDigest.getInstance("SHA-256").digest("$account/$subject".toByteArray()).take(8).joinToString("") { "%02x".format(it) }
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = "$account/$consumerId"
        return 200 to JSONObject().put("token", token).put("consumerId", consumerId).toString()
    }

    private fun handle(exchange: HttpExchange) {
        requestCount.incrementAndGet()
        val (status, bytes) = try {
            fileStore(exchange) ?: respond(exchange).let { it.first to it.second.toByteArray() }
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.toString()).toString().toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun respond(exchange: HttpExchange): Pair<Int, String> {
        val (account, rest) = ACCOUNT_PATH.matchEntire(exchange.requestURI.path)?.destructured ?: return 404 to ""
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val method = exchange.requestMethod
        if (rest == malformed) return 200 to "{"
        when {
            rest == "service/baseURI.json" -> return 200 to JSONObject().put("baseURIs", JSONArray(services[account].orEmpty()
                .map { (service, uri) -> JSONObject().put("service", service).put("account", account).put("baseURI", uri) })).toString()
            rest == "configuration/le-connectors/all-connectors" -> return 200 to (connectors[account] ?: JSONArray()).toString()
            rest.matches(Regex("app/[^/]+/engagement")) && method == "POST" -> return 200 to monitor(account, JSONObject(exchange.body()), true)
            rest.matches(Regex("app/[^/]+/report")) && method == "PUT" -> return 200 to monitor(account, JSONObject(exchange.body()), false)
        }
        if (rest == "authenticate" && method == "POST") return signIn(account, JSONObject(exchange.body().ifEmpty { "{}" }))
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val bearer = auth.substring(7.coerceAtMost(auth.length))
        if (!auth.startsWith("Bearer ", ignoreCase = true) || (bearer != token && (!tokens.containsKey(bearer) || bearer in expired))) return 401 to ""
        if (rest.startsWith("device/")) {
            val body = if (method != "GET") JSONObject(exchange.body()) else JSONObject()
            val consumer = "$account/${query["consumerId"] ?: body.getString("consumerId")}"
            val counts = unread[consumer].orEmpty()
            return when ("$method ${rest.removePrefix("device/")}") {
                "GET isRegistered" -> 200 to registrations["$consumer/${query["appId"]}"].let {
                    JSONObject().put("isRegistered", it != null).put("deviceToken", it.orEmpty()).toString()
                }
                "GET unread-messages-count" -> 200 to JSONObject(counts).toString()
                "PUT clear-badge-count" -> 200 to counts.filterValues { it > 0 }.keys.let { if (it.isEmpty()) "" else JSONArray(it).toString() }
                "PUT read-ack" -> { unread[consumer]?.put(body.getString("conversationId"), 0); 200 to "{}" }
                "POST register" -> { registrations["$consumer/${body.getString("appId")}"] = body.getString("deviceToken"); 200 to "{}" }
                else -> 404 to ""
            }
        }
        if (rest != "events") return 404 to ""
        return when (exchange.requestMethod) {
            "POST" -> {
                val received = JSONArray(exchange.body())
                val kept = events.getOrPut(account) { CopyOnWriteArrayList() }
                for (i in 0 until received.length()) kept.add(received.getJSONObject(i))
                200 to JSONObject().put("received", received.length()).toString()
            }
            "GET" -> 200 to JSONArray(events(account)).toString()
            else -> 405 to ""
        }
    }

    /** The file store's routes, or null for another path. */
    private fun fileStore(exchange: HttpExchange): Pair<Int, ByteArray>? {
        val path = exchange.requestURI.path
        if (!path.matches(Regex("/api/account/[^/]+/files/[^/]+"))) return null
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (!tokens.containsKey(bearer) || bearer in expired) return 401 to ByteArray(0)
        return when (exchange.requestMethod) {
            "PUT" -> if (!acceptUploads) 503 to ByteArray(0) else {
                files[path] = exchange.requestBody.readBytes()
                200 to JSONObject().put("relativePath", path).toString().toByteArray()
            }
            "GET" -> files[path]?.let { 200 to it } ?: (404 to ByteArray(0))
            else -> 405 to ByteArray(0)
        }
    }

    private fun HttpExchange.body() = requestBody.bufferedReader().readText()

    /** An engagement request or SDE report: keeps or issues the session and visitor ids. */
    private fun monitor(account: String, body: JSONObject, engagement: Boolean): String {
        val visitorId = body.optString("visitorId").takeIf { it in visitors } ?: "V${ids.incrementAndGet()}".also { visitors.add(it) }
        val sessionId = body.optString("sessionId").takeIf { it in sessions } ?: "S${ids.incrementAndGet()}".also { sessions.add(it) }
        val reply = JSONObject().put("pageId", "P${ids.incrementAndGet()}").put("sessionId", sessionId).put("visitorId", visitorId)
        if (!engagement) {
            reports.getOrPut(account) { CopyOnWriteArrayList() }.add(body)
            return reply.toString()
        }
        val sent = body.optJSONArray("entryPoints")?.let { list -> (0 until list.length()).map { list.getString(it) } }.orEmpty()
        val found = engagements[account].orEmpty().filter { (_, points) -> sent.any { it in points } }
            .map { (details, _) -> JSONObject(details.toString()).put("contextId", "C${ids.incrementAndGet()}") }
        return reply.put("engagementDetails", JSONArray(found)).toString()
    }
}
