/*
 * Backend calls, each a TextBodyApiCall that names its path, builds a JSON text body from its
 * ApiCallDataModel's data map, and parses the answer text into its result type. JSONObject.put
 * drops keys whose value is null, so absent data shrinks the body instead of failing it. Answers
 * that lack a required field throw from getString.
 */
package com.ixrerex.core.api.calls

import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.MrtdDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import ixrerex.core.SdkComponents
import ixrerex.core.TextBodyApiCall
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Base64

/**
 * Authorises the verification of a credential; answers the token and the session settings.
 */
class AuthorizationCall(components: SdkComponents, data: ApiCallDataModel<*>) : TextBodyApiCall<JSONObject>(components, data) {
    override val path = "/v1/authorize"
    override fun getRequest() = JSONObject().put("credential", apiCallDataModel.data["DATA_CREDENTIAL"]).toString()
    /**
     * Throws JSONException when the answer is not a JSON object; Controller.onResult casts this
     * result to JSONObject and reads "token".
     */
    override fun parseResponse(body: String) = JSONObject(body)
}

class DigitalIdentityWebContentResult(val html: String, val requestUrl: String)

class DigitalIdentityWebViewCall(components: SdkComponents, data: ApiCallDataModel<*>) : TextBodyApiCall<DigitalIdentityWebContentResult>(components, data) {
    override val path = "/v1/digital-identity/web-content"
    /**
     * Each missing DATA_ value leaves its key out; for example, with no DATA_LOCALE only subType
     * and darkMode are sent.
     */
    override fun getRequest(): String = JSONObject()
        .put("subType", apiCallDataModel.data["DATA_DI_SUBTYPE"])
        .put("locale", apiCallDataModel.data["DATA_LOCALE"])
        .put("darkMode", apiCallDataModel.data["DATA_DARK_MODE"]).toString()

    /**
     * getString throws when "html" or "requestUrl" is missing, so a partial answer never yields a
     * result.
     */
    override fun parseResponse(body: String) =
        JSONObject(body).let { DigitalIdentityWebContentResult(it.getString("html"), it.getString("requestUrl")) }
}

class DigitalIdentityOutcomeCall(components: SdkComponents, data: ApiCallDataModel<*>) : TextBodyApiCall<JSONObject>(components, data) {
    override val path = "/v1/digital-identity/outcome"
    override fun getRequest() = "{}"
    override fun parseResponse(body: String) = JSONObject(body)
}

/**
 * Uploads a physical ID part: its document data with the chip's results, and the part's file as
 * saved (encrypted with the session key), Base64.
 */
class UploadCall(components: SdkComponents, data: ApiCallDataModel<*>) : TextBodyApiCall<JSONObject>(components, data) {
    override val path = "/v1/upload"
    override fun getRequest(): String {
        // The cast throws when DATA_SCAN_PART is absent or holds another model.
        val part = apiCallDataModel.data["DATA_SCAN_PART"] as PhysicalIdScanPartModel
        val json = JSONObject().put("credential", apiCallDataModel.data["DATA_CREDENTIAL"]).put("part", part.credentialPart)
        // The document object is added only when documentData is set; issuingDate goes as its time
        // value, and "mrtd" only when mrtdData is set.
        part.documentData?.let { doc ->
            json.put("document", JSONObject().put("idNumber", doc.idNumber).put("issuingCountry", doc.issuingCountry)
                .put("eMRTDStatus", doc.eMRTDStatus.name).put("placeOfBirth", doc.placeOfBirth).put("issuingDate", doc.issuingDate?.time)
                .put("mrtdComplete", doc.mrtdComplete).put("mrtd", doc.mrtdData?.let { mrtd(it) }))
        }
        // A file whose path is unset or no longer exists is silently left out; the whole file is
        // read into memory before Base64 encoding.
        part.fileData.path?.let { File(it) }?.takeIf { it.exists() }?.let {
            json.put("file", JSONObject().put("mimeType", part.fileData.mimeType).put("fileType", part.fileData.fileType)
                .put("data", Base64.getEncoder().encodeToString(it.readBytes())))
        }
        return json.toString()
    }

    /**
     * listOfNotNull drops absent MRZ lines, so a two-line MRZ gives a two-entry array; each
     * accessor that returns null removes its key.
     */
    private fun mrtd(m: MrtdDataModel) = JSONObject()
        .put("mrzLines", JSONArray(listOfNotNull(m.mrzData.mrzLine1, m.mrzData.mrzLine2, m.mrzData.mrzLine3)))
        .put("mrzValid", JSONObject(m.mrzData.validFields))
        .put("firstName", m.getMrzFirstName()).put("lastName", m.getMrzLastName()).put("idNumber", m.getMrzIdNumber())
        .put("issuingCountry", m.getMrzIssuingCountry()).put("nationality", m.getMrzOriginatingCountry())
        .put("personalNumber", m.getMrzPersonalNumber()).put("dataGroups", m.getEncodedDataItems()?.let { JSONArray(it.toList()) })
        .put("bac", m.getBacCheckResult()).put("hashes", m.getHtCheckResults()?.let { JSONObject(it) })
        .put("dsc", m.getDscCheckResult()).put("rootCert", m.getRootCertCheck()).put("activeAuth", m.getActiveAuthResult())
        .put("status", m.getVerificationStatus().name)

    override fun parseResponse(body: String) = JSONObject(body)
}
