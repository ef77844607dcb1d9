package com.evdedex.infra.network.http.body

/**
 * The content of a request and its media type.
 */
abstract class HttpRequestBody(val content: String, val contentType: String)
