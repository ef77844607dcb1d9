package com.ixrerex.core.cdn

import com.ixrerex.core.model.StaticModel
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * A feature file as the CDN serves it: AES-GCM encrypted, its 12-byte IV first. [load] decrypts it.
 */
class CDNEncryptedEntry(val name: String, val type: String, private val encrypted: ByteArray, private val key: ByteArray, val isAssetFile: Boolean = false) {
    /** The decrypted file in a direct buffer; throws when it can't be decrypted within [timeoutMs]. */
    fun load(timeoutMs: Long): ByteBuffer = CompletableFuture.supplyAsync {
        // Runs on the common ForkJoinPool; get throws TimeoutException when decryption takes
        // longer than timeoutMs.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is the first 12 bytes; the rest is the ciphertext with its 128-bit tag.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, encrypted, 0, 12))
        // A wrong key or altered bytes fail the tag check, which reaches the caller from get as an
        // ExecutionException.
        val plain = cipher.doFinal(encrypted, 12, encrypted.size - 12)
        // Rewound so readers start at position 0.
        ByteBuffer.allocateDirect(plain.size).order(ByteOrder.nativeOrder()).put(plain).rewind()
    }.get(timeoutMs, TimeUnit.MILLISECONDS)

    override fun toString() = name
}

/**
 * The CDN features of the session: where each is ("url") and its key ("key", base64), from the
 * authorisation answer's "cdn" object, and the entries loaded so far.
 */
class CDNFeatureModel : StaticModel {
    private val features = HashMap<String, JSONObject>()
    private val entries = HashMap<String, CDNEncryptedEntry>()

    /**
     * Merges; a feature named again replaces the earlier one.
     */
    @Synchronized
    fun fill(cdn: JSONObject) = cdn.keys().forEach { features[it] = cdn.getJSONObject(it) }

    /** Downloads the feature [name]; without it, or on a failed download, no entry is kept. */
    fun load(name: String, timeoutMs: Long) {
        // Only the lookup holds the lock; the download runs outside it, so has and get are not
        // blocked meanwhile.
        val feature = synchronized(this) { features[name] } ?: return
        val bytes = runCatching {
            val c = URL(feature.getString("url")).openConnection() as HttpURLConnection
            c.connectTimeout = timeoutMs.toInt()
            c.readTimeout = timeoutMs.toInt()
            // Any failure, including a timeout or an HTTP error, leaves the earlier entry as it
            // was.
            try { c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
        }.getOrNull() ?: return
        // A missing "key" throws JSONException here, outside the runCatching.
        val entry = CDNEncryptedEntry(name, name, bytes, Base64.getDecoder().decode(feature.getString("key")))
        synchronized(this) { entries[name] = entry }
    }

    @Synchronized
    fun has(name: String) = entries.containsKey(name)

    @Synchronized
    operator fun get(name: String): CDNEncryptedEntry? = entries[name]

    @Synchronized
    fun clean(name: String) {
        entries.remove(name)
    }
}
