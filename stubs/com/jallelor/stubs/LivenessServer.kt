// A stand-in for the liveness server: a plain HTTP server on 127.0.0.1 (ephemeral port) that issues
// claims, receives what a session records and encodes, and decides from it.
package com.jallelor.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class LivenessServer : AutoCloseable {
    class Session(val steps: List<Int>) {
        val frames = mutableListOf<JSONObject>()
        val events = mutableListOf<JSONObject>()
        val sensors = mutableListOf<JSONObject>()
    }

    val sessions = ConcurrentHashMap<String, Session>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val body = JSONObject(ex.requestBody.bufferedReader().readText())
            val session = sessions[body.optString("claim")]
            val reply = when {
                ex.requestURI.path == "/claim" -> claim()
                session == null -> null
                ex.requestURI.path == "/record" -> JSONObject().also { record(session, body) }
                ex.requestURI.path == "/verdict" -> verdict(session).let { JSONObject().put("passed", it == null).put("reason", it) }
                else -> null
            }
            val bytes = (reply ?: JSONObject().put("error", "unknown claim or path")).toString().toByteArray()
            ex.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    private fun claim(): JSONObject {
        val steps = List(4) { COLORS.random() }
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(steps)
        return JSONObject().put("claimToken", token).put("flashSteps", JSONArray(steps))
            .put("flashDurations", JSONArray(List(4) { 400 }))
    }

    private fun record(session: Session, body: JSONObject) = synchronized(session) {
        when (body.getString("kind")) {
            "frame" -> session.frames += body
            "event" -> session.events += body
            "sensors" -> session.sensors += body
        }
    }

    /** The failure reason, or null when the face was well lit, held still and reflected every flash. */
    private fun verdict(s: Session): String? = synchronized(s) {
        val (canny, flashing) = s.frames.partition { it.getBoolean("canny") }
        if (canny.isEmpty() || flashing.size < s.steps.size) return "USER_TIMEOUT"
        val base = canny.map { meanRgb(it) }.reduce { a, b -> DoubleArray(3) { a[it] + b[it] } }.map { it / canny.size }
        val luma = 0.299 * base[0] + 0.587 * base[1] + 0.114 * base[2]
        if (luma < 0.15) return "TOO_DARK"
        if (luma > 0.85) return "TOO_BRIGHT"
        val turn = s.sensors.mapNotNull { it.getJSONObject("data").optJSONArray(GYROSCOPE) }
            .map { v -> sqrt((0..2).sumOf { v.getDouble(it) * v.getDouble(it) }) }
        if (turn.isNotEmpty() && turn.average() > 1.0) return "TOO_MUCH_MOVEMENT"
        val lastCanny = s.events.lastOrNull { it.getString("name") != "flashing_start" }?.getString("name")
        if (lastCanny == "no_face" || lastCanny == "face_misaligned") return "MISALIGNED_FACE"
        // Each flash frame, less the unlit face, must be tinted by that flash's colour.
        val followed = flashing.all { f ->
            val tint = meanRgb(f).mapIndexed { i, v -> v - base[i] }
            val shown = s.steps[f.getInt("flash")]
            val expected = listOf(shown shr 16 and 255, shown shr 8 and 255, shown and 255).let { it.indexOf(it.max()) }
            tint.max() > 0.02 && tint.indexOf(tint.max()) == expected
        }
        return if (followed) null else "OBSCURED_FACE"
    }

    private fun meanRgb(frame: JSONObject): DoubleArray {
        val bytes = Base64.getDecoder().decode(frame.getString("rgb"))
        return DoubleArray(3) { c -> bytes.indices.filter { it % 3 == c }.sumOf { bytes[it].toInt() and 255 } / (bytes.size / 3 * 255.0) }
    }

    override fun close() = http.stop(0)

    private companion object {
        val COLORS = listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt())
        const val GYROSCOPE = "4"
    }
}
