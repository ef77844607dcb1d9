/*
 * Looks up an authentication connector id for a brand from the AC CDN service and saves it in
 * preferences under "KEY_AUTH_CONNECTOR_ID". execute reads the account's step-up flag and succeeds
 * at once when step-up is off and no issuer name is set. Otherwise it requests the connector list
 * using the brand's pinning keys and "acCdnDomain" service URL, then parses the JSON array.
 * extractConnectorId stores the first connector that passes the step-up rule or matches the issuer
 * name. Finding no match still ends in success. Request and parse failures are reported as
 * ACCDN_CONNECTORS with LpError.UNKNOWN.
 */
package com.evdedex.messaging.commands.tasks

import com.evdedex.infra.ICallback
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.infra.network.http.requests.ACCDNConnectorsRequest
import com.evdedex.messaging.LpError
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.controller.AccountsController
import org.json.JSONArray

class ACCDNConnectorsTask(val accountsController: AccountsController) : BaseAmsAccountConnectionTask() {

    private val TAG = "ACCDNConnectorsTask"
    private val CONFIGURATION_KEY = "configuration"
    private val ID_KEY = "id"
    private val JS_METHOD_NAME_KEY = "jsMethodName"
    private val JS_METHOD_CONTEXT_KEY = "jsContext"
    private val AUTH_TYPE_KEY = "type"
    private val ISSUER_DISPLAY_NAME_KEY = "issuerDisplayName"

    /**
     * Set from the account in execute, and null when the account is missing. The code compares it
     * with false and true explicitly, so null matches neither.
     */
    var performStepUp: Boolean? = false

    override fun execute() {
        // A null flag does not take the early exit below, so the request is still made.
        this.performStepUp = accountsController.getAccount(mBrandId)?.isPerformStepUp
        // Without step-up and without an issuer name there is no connector to look up
        if (this.performStepUp == false && getIssuerName() == null) {
            mCallback.onTaskSuccess()
            return
        }
        val certificatePinningKeys = accountsController.getCertificatePinningKeys(mBrandId)
        val acCdnDomain: String? = accountsController.getServiceUrl(mBrandId, "acCdnDomain")
        LPLog.i(TAG, "Starting ACCDNConnectors Task....")
        ACCDNConnectorsRequest(acCdnDomain, mBrandId, certificatePinningKeys,
                object : ICallback<String?, Exception> {
                    override fun onSuccess(response: String?) {
                        LPLog.i(TAG, "Successfully got connector information: $response")
                        // A null or empty body skips parsing and still reports success, with
                        // nothing stored.
                        if (!response.isNullOrEmpty()) {
                            try {
                                // The catch also covers throws from inside extractConnectorId,
                                // such as getJSONObject or getInt on a missing key or wrong type.
                                extractConnectorId(JSONArray(response))
                            } catch (e: Exception) {
                                // A parse failure reports the error only.
                                onTaskError(e)
                                return
                            }
                        }
                        mCallback.onTaskSuccess()
                    }

                    override fun onError(e: Exception?) {
                        onTaskError(e)
                    }
                }
        ).execute()
    }

    /**
     * The exception can be null when the request's onError passes none, and it is forwarded as is.
     */
    private fun onTaskError(e: Exception?) {
        LPLog.e(TAG, ErrorCode.ERR_00000164, "Failed to get connector information: $e")
        mCallback.onTaskError(TaskType.ACCDN_CONNECTORS, LpError.UNKNOWN, e)
    }

    override fun getName() = TAG

    /**
     * Look for an authentication connector that is defined with a valid method and auth type,
     * or one matching the issuer name, and store its id.
     */
    private fun extractConnectorId(jsonResponse: JSONArray) {
        // The issuer name is read once per response, while the connector type below is re-read for
        // every element.
        val requiredIssuerName = getIssuerName()
        for (i in 0 until jsonResponse.length()) {
            val connector = jsonResponse.getJSONObject(i)
            val requiredConnectorType = getRequiredConnectorType()
            if (connector.has(ID_KEY) && connector.has(CONFIGURATION_KEY)) {
                val config = connector.getJSONObject(CONFIGURATION_KEY)
                // A missing jsMethodName or jsContext counts as "not the unauth value". getInt on
                // "type" runs only after the first three checks pass, and it throws if the key is
                // absent.
                if (performStepUp == true &&
                        !(config.has(JS_METHOD_NAME_KEY) && config.getString(JS_METHOD_NAME_KEY) == "lpTag.taglets.unAuthMessaging.lpUnauthFunction") &&
                        !(config.has(JS_METHOD_CONTEXT_KEY) && config.getString(JS_METHOD_CONTEXT_KEY) == "lpTag.taglets.unAuthMessaging") &&
                        connector.getInt(AUTH_TYPE_KEY) == requiredConnectorType) {
                    // Indexing and toString accept numeric or string ids, so 12345 is stored as
                    // "12345".
                    val connectorId = connector[ID_KEY].toString()
                    LPLog.i(TAG, "Found valid connector id: $connectorId")
                    // The first matching connector wins, and the loop returns without looking at
                    // later elements.
                    PreferenceManager.getInstance().setStringValue("KEY_AUTH_CONNECTOR_ID", mBrandId, connectorId)
                    return
                }
                // The comparison ignores case, so a configured "Acme" matches "ACME". This check
                // applies even when step-up is on but the step-up rule failed for this connector.
                if (requiredIssuerName != null && config.has(ISSUER_DISPLAY_NAME_KEY) && requiredIssuerName.equals(config.getString(ISSUER_DISPLAY_NAME_KEY), ignoreCase = true)) {
                    val connectorId = connector[ID_KEY].toString()
                    LPLog.i(TAG, "Found valid connector id of $requiredIssuerName: $connectorId")
                    PreferenceManager.getInstance().setStringValue("KEY_AUTH_CONNECTOR_ID", mBrandId, connectorId)
                    return
                }

            }
        }
        // Only a warning is logged; the caller still calls onTaskSuccess.
        LPLog.w(TAG, "Valid auth connector id not found.")
    }

    /**
     * authKey is checked first, so params holding both authKey and hostAppJWT give 2. Missing
     * params give -1.
     */
    private fun getRequiredConnectorType() : Int {
        val lpAuthenticationParams = accountsController.getLPAuthenticationParams(mBrandId)
        if (lpAuthenticationParams?.authKey.isNullOrEmpty().not()) {
            return 2
        } else if (lpAuthenticationParams?.hostAppJWT.isNullOrEmpty().not()) {
            return 1
        } else {
            return -1
        }
    }

    private fun getIssuerName() : String? {
        // A blank name such as "  " becomes null, so it counts as no issuer.
        return accountsController.getLPAuthenticationParams(mBrandId)?.issuerDisplayName?.ifBlank { null }
    }
}
