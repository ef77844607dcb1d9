// Stand-in for the messaging backend, a server that can't be had; for now its event manager:
// an HTTPS server on 127.0.0.1 at an ephemeral port, with a self-signed certificate that the JDK's
// keytool makes at run time (one per process). Every request must carry "Bearer <token>".
// POST /api/account/{account}/events takes a JSON array of events and keeps them; GET on the same
// path returns the kept events. Tests and examples start it, call trustCertificate() as a host
// would install a certificate, and point the SDK at `domain`.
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

class MessagingBackendStub(private val token: String) : AutoCloseable {
    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private val EVENTS_PATH = Regex("/api/account/([^/]+)/events")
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
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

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
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ", ignoreCase = true) || auth.substring(7) != token) return 401 to ""
        val account = EVENTS_PATH.matchEntire(exchange.requestURI.path)?.groupValues?.get(1) ?: return 404 to ""
        return when (exchange.requestMethod) {
            "POST" -> {
                val received = JSONArray(exchange.requestBody.bufferedReader().readText())
                val kept = events.getOrPut(account) { CopyOnWriteArrayList() }
                for (i in 0 until received.length()) kept.add(received.getJSONObject(i))
                200 to JSONObject().put("received", received.length()).toString()
            }
            "GET" -> 200 to JSONArray(events(account)).toString()
            else -> 405 to ""
        }
    }
}
