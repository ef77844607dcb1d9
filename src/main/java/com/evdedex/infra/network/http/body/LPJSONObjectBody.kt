package com.evdedex.infra.network.http.body

import org.json.JSONObject

/**
 * A JSON object as request body.
 */
class LPJSONObjectBody(body: JSONObject) : HttpRequestBody(body.toString(), "application/json; charset=utf-8")
