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
package com.evdedex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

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

    init {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/", ::handle)
        server.start()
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
    fun trustCertificate() {
        val file = File(keyFile.path + ".trust")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("backend-stub", certificate)
            FileOutputStream(file).use { store(it, PASSWORD) }
        }
        file.deleteOnExit()
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        requestCount.incrementAndGet()
        val (status, reply) = try {
            respond(exchange)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.toString()).toString()
        }
        val bytes = reply.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun respond(exchange: HttpExchange): Pair<Int, String> {
        val (account, rest) = ACCOUNT_PATH.matchEntire(exchange.requestURI.path)?.destructured ?: return 404 to ""
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val method = exchange.requestMethod
        when {
            rest == "service/baseURI.json" -> return 200 to JSONObject().put("baseURIs", JSONArray(services[account].orEmpty()
                .map { (service, uri) -> JSONObject().put("service", service).put("account", account).put("baseURI", uri) })).toString()
            rest == "configuration/le-connectors/all-connectors" -> return 200 to (connectors[account] ?: JSONArray()).toString()
            rest.matches(Regex("app/[^/]+/engagement")) && method == "POST" -> return 200 to monitor(account, JSONObject(exchange.body()), true)
            rest.matches(Regex("app/[^/]+/report")) && method == "PUT" -> return 200 to monitor(account, JSONObject(exchange.body()), false)
        }
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ", ignoreCase = true) || auth.substring(7) != token) return 401 to ""
        if (rest.startsWith("device/")) {
            val body = if (method == "PUT") JSONObject(exchange.body()) else JSONObject()
            val consumer = "$account/${query["consumerId"] ?: body.getString("consumerId")}"
            val counts = unread[consumer].orEmpty()
            return when ("$method ${rest.removePrefix("device/")}") {
                "GET isRegistered" -> 200 to registrations["$consumer/${query["appId"]}"].let {
                    JSONObject().put("isRegistered", it != null).put("deviceToken", it.orEmpty()).toString()
                }
                "GET unread-messages-count" -> 200 to JSONObject(counts).toString()
                "PUT clear-badge-count" -> 200 to counts.filterValues { it > 0 }.keys.let { if (it.isEmpty()) "" else JSONArray(it).toString() }
                "PUT read-ack" -> { unread[consumer]?.put(body.getString("conversationId"), 0); 200 to "{}" }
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
