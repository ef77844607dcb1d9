package com.evdedex.infra.network.http.body

/**
 * A file's bytes as a request's content.
 */
class LPFileBody(override val bytes: ByteArray, contentType: String) : HttpRequestBody("", contentType)
