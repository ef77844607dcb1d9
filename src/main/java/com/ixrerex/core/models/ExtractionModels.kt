package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.provider.TimeoutProvider
import org.json.JSONObject

/**
 * Which extraction methods the session may use; a fallback turns the document finder off.
 */
class ExtractionModeModel : StaticModel {
    var docFinderEnabled = true
}

/**
 * The session's settings; the NFC ones from the Java system properties ixrerex.nfc.image (default
 * true), ixrerex.nfc.mandatory (default false) and ixrerex.nfc.retries (default 3).
 */
class SettingsModel : StaticModel, TimeoutProvider {
    var isAnalyticsEnabled = true
    /**
     * CDN download timeout of 10_000 ms, i.e. 10 s.
     */
    override var cdn = 10_000L
    var docFinderSamplingTimeInMs = 2_000L
    var docFinderFrameRateThreshold = 4L
    var docFinderViolationLimit = 3
    var docFinderModelInitTimeoutInMs = 5_000L
    /**
     * Only the exact string "true" counts; any other value, such as "TRUE" or "1", turns the image
     * download off.
     */
    val downloadNfcImage = System.getProperty("ixrerex.nfc.image", "true") == "true"
    /**
     * No default is passed, so an unset property gives null, which never equals "true".
     */
    val nfcMandatory = System.getProperty("ixrerex.nfc.mandatory") == "true"
    /**
     * Read once when the model is built; a value that is not an integer throws
     * NumberFormatException here.
     */
    val nfcRetries = System.getProperty("ixrerex.nfc.retries", "3").toInt()
}

/**
 * Data read from a document, which adds itself to the upload request.
 */
open class DocumentDataModel : StaticModel {
    open fun fillRequest(request: JSONObject, scanPart: ScanPartModel) {}

    /**
     * JSONObject.put replaces any value already stored under key.
     */
    fun appendValue(request: JSONObject, key: String, value: Any) {
        request.put(key, value)
    }
}
