package com.evdedex.infra.network.http.body

import org.json.JSONArray

/**
 * A JSON array as request body.
 */
class LPJSONArrayBody(body: JSONArray) : HttpRequestBody(body.toString(), "application/json; charset=utf-8")
