package com.evdedex.infra.network.http.body

/**
 * The content of a request and its media type; [bytes] are sent (the content's UTF-8 unless given).
 */
abstract class HttpRequestBody(val content: String, val contentType: String) {
    /**
     * toByteArray uses UTF-8; LPFileBody overrides this and leaves content empty.
     */
    open val bytes: ByteArray get() = content.toByteArray()
}
