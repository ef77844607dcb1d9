package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel
import org.json.JSONObject

class DataDogModel : StaticModel {
    var timestamp: Long = 0L
    var clientId: String = ""
    var appId: String = ""
    var sampleRate: Float = 100f
    val attributes: MutableMap<String, String> = mutableMapOf()

    fun fillFromJson(json: JSONObject) {
        appId = json.optString("appId")
        clientId = json.optString("clientId")
        // The sample rate keeps its decimals; it defaults to 100 when absent. Timestamp and
        // attributes are left as they were.
        sampleRate = json.optDouble("sampleRate", 100.0).toFloat()
    }
}
