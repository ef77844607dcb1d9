package com.ixrerex.core.api.calls

import com.ixrerex.core.models.ApiCallDataModel
import ixrerex.core.SdkComponents
import ixrerex.core.TextBodyApiCall
import org.json.JSONObject

/**
 * Authorises the verification of a credential; answers the token and the session settings.
 */
class AuthorizationCall(components: SdkComponents, data: ApiCallDataModel<*>) : TextBodyApiCall<JSONObject>(components, data) {
    override val path = "/v1/authorize"
    override fun getRequest() = JSONObject().put("credential", apiCallDataModel.data["DATA_CREDENTIAL"]).toString()
    override fun parseResponse(body: String) = JSONObject(body)
}

class DigitalIdentityWebContentResult(val html: String, val requestUrl: String)

class DigitalIdentityWebViewCall(components: SdkComponents, data: ApiCallDataModel<*>) : TextBodyApiCall<DigitalIdentityWebContentResult>(components, data) {
    override val path = "/v1/digital-identity/web-content"
    override fun getRequest(): String = JSONObject()
        .put("subType", apiCallDataModel.data["DATA_DI_SUBTYPE"])
        .put("locale", apiCallDataModel.data["DATA_LOCALE"])
        .put("darkMode", apiCallDataModel.data["DATA_DARK_MODE"]).toString()

    override fun parseResponse(body: String) =
        JSONObject(body).let { DigitalIdentityWebContentResult(it.getString("html"), it.getString("requestUrl")) }
}

class DigitalIdentityOutcomeCall(components: SdkComponents, data: ApiCallDataModel<*>) : TextBodyApiCall<JSONObject>(components, data) {
    override val path = "/v1/digital-identity/outcome"
    override fun getRequest() = "{}"
    override fun parseResponse(body: String) = JSONObject(body)
}
