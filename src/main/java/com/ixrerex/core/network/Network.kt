/*
 * Sends the SDK's backend requests and routes their results. BackendManager wraps each request's
 * class and parameters in an ApiCallDataModel and builds an ApiCall from it. It queues the call on
 * one worker thread, where execute POSTs the body and parses the answer. The outcome is then
 * posted to the main thread and handed to every bound ApiBinding whose bindingClasses contains
 * that exact class. Only the most recently queued call is tracked for cancelCall, and a cancelled
 * call's outcome is dropped.
 */
package com.ixrerex.core.network

import android.os.Handler
import android.os.Looper
import com.ixrerex.core.api.calls.AuthorizationCall
import com.ixrerex.core.api.calls.DigitalIdentityOutcomeCall
import com.ixrerex.core.api.calls.DigitalIdentityWebViewCall
import com.ixrerex.core.api.calls.UploadCall
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.sdk.credentials.IxrerexCredential
import ixrerex.core.BaseCredential
import ixrerex.core.SdkComponents
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * TLS trust for the backend connection, handed in by the host.
 */
interface TrustManagerInterface

/**
 * Receives the results of the calls it names.
 */
interface ApiBinding {
    /**
     * Compared by exact class equality with the finished call's class, so a subclass of a listed
     * call is not delivered.
     */
    val bindingClasses: Array<Class<out ApiCall<*>>>
    /**
     * Called on the main thread with the call's data model and whatever parseResponse returned,
     * which may be null.
     */
    fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?)
    fun onError(apiCallDataModel: ApiCallDataModel<*>, error: Throwable?)
}

/**
 * One backend request: POSTs its body to the host + path and parses the answer.
 */
abstract class ApiCall<T>(private val components: SdkComponents, val apiCallDataModel: ApiCallDataModel<*>) {
    abstract val path: String
    /**
     * Returns the body's length in bytes for fixed-length streaming; fillRequest must then write
     * exactly that many bytes, or HttpURLConnection fails the request with an IOException.
     */
    abstract fun prepareRequest(): Int
    abstract fun fillRequest(outputStream: OutputStream)
    abstract fun parseResponse(body: String): T

    /**
     * Kept so that cancel, running on another thread, can disconnect the request execute is
     * blocked on.
     */
    @Volatile
    private var connection: HttpURLConnection? = null

    /**
     * Runs on the worker thread and throws on any network failure or non-2xx status; the
     * connection is disconnected in every case, including when parsing fails.
     */
    fun execute(): T {
        val c = URL(components.getHost() + path).openConnection() as HttpURLConnection
        connection = c
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("User-Agent", components.getUserAgent())
            c.setRequestProperty("Content-Type", "application/json")
            (apiCallDataModel.data[DATA_JWT] as? String)?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            c.setFixedLengthStreamingMode(prepareRequest())
            c.outputStream.use { fillRequest(it) }
            if (c.responseCode !in 200..299) throw IOException("${javaClass.simpleName}: HTTP ${c.responseCode}")
            return parseResponse(c.inputStream.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
    }

    /**
     * Set by cancel and read on the main thread before delivery; once true it stays true for this
     * call.
     */
    @Volatile
    var cancelled = false
        private set

    /**
     * Disconnecting makes a read or write in progress in execute fail, which frees the worker
     * thread; before execute has opened a connection only the flag is set.
     */
    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    companion object {
        const val DATA_JWT = "DATA_JWT"
    }
}

/**
 * Runs the backend calls one after another off the main thread and hands each result, on the main
 * thread, to the bindings that name its class.
 */
class BackendManager(private val components: SdkComponents) {
    /**
     * A single thread, so queued calls run one after another in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val bindings = CopyOnWriteArrayList<ApiBinding>()

    @Volatile
    private var current: Pair<ApiCall<*>, Future<*>>? = null

    /**
     * Adding the same binding again has no effect.
     */
    fun bind(binding: ApiBinding) = bindings.addIfAbsent(binding)

    fun authorize(credentialId: String) =
        run(AuthorizationCall(components, ApiCallDataModel<Any>(AuthorizationCall::class.java, mapOf("DATA_CREDENTIAL" to credentialId))))

    fun digitalIdentityWebView(token: String, subType: String, locale: String, darkMode: Boolean) =
        run(DigitalIdentityWebViewCall(components, ApiCallDataModel<Any>(DigitalIdentityWebViewCall::class.java, mapOf(
            ApiCall.DATA_JWT to token, "DATA_DI_SUBTYPE" to subType, "DATA_LOCALE" to locale, "DATA_DARK_MODE" to darkMode))))

    fun digitalIdentityOutcome(token: String) =
        run(DigitalIdentityOutcomeCall(components, ApiCallDataModel<Any>(DigitalIdentityOutcomeCall::class.java, mapOf(ApiCall.DATA_JWT to token))))

    /**
     * The token comes from the session's AuthorizationModel, which DataManager creates on first
     * use if none is stored yet; DATA_CREDENTIAL is null for a credential that is not a
     * BaseCredential.
     */
    fun uploadPart(credential: IxrerexCredential, part: PhysicalIdScanPartModel) =
        run(UploadCall(components, ApiCallDataModel<Any>(UploadCall::class.java, mapOf(
            ApiCall.DATA_JWT to components.getDataManager().get(AuthorizationModel::class.java).token,
            "DATA_CREDENTIAL" to (credential as? BaseCredential)?.id, "DATA_SCAN_PART" to part))))

    /**
     * Cancels the call in flight; its result, if any, is dropped.
     */
    fun cancelCall(mayInterrupt: Boolean) {
        // A call that has not started never runs once its future is cancelled; for a running call,
        // call.cancel sets the flag, so its posted outcome is discarded.
        current?.let { (call, future) ->
            future.cancel(mayInterrupt)
            call.cancel()
        }
        current = null
    }

    private fun run(call: ApiCall<*>) {
        val future = executor.submit {
            // Catches every Throwable from execute, so HTTP errors and parse errors both reach the
            // bindings through onError.
            val outcome = runCatching { call.execute() }
            main.post {
                if (call.cancelled) return@post
                // Clears current only if no later call has replaced it.
                if (current?.first === call) current = null
                bindings.filter { b -> b.bindingClasses.any { it == call.javaClass } }.forEach {
                    outcome.fold({ r -> it.onResult(call.apiCallDataModel, r) }, { e -> it.onError(call.apiCallDataModel, e) })
                }
            }
        }
        // Set after submit and replacing any earlier entry; cancelCall acts on this entry only.
        current = call to future
    }
}
