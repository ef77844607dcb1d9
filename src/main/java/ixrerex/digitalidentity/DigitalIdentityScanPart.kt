/*
 * Runs a digital identity check in a web view as one scan part: it asks the backend for web
 * content, builds the page URL from that response, and asks the backend for the outcome once a
 * matching deep link comes back. Responses for the two bound call classes arrive in onResult,
 * which branches on the call class. The scan step moves through PREPARE, STARTED and
 * DIGITAL_IDENTITY_VIEW, then THIRD_PARTY_VERIFICATION when the host reports it, PROCESSING on the
 * deep link, and finally CAN_FINISH or RETRY. The html and baseUrl fields hold the latest web
 * content and are overwritten on each fetch.
 */
package ixrerex.digitalidentity

import android.net.Uri

import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.commons.log.Log
import com.ixrerex.core.Controller
import com.ixrerex.core.api.calls.DigitalIdentityOutcomeCall
import com.ixrerex.core.api.calls.DigitalIdentityWebContentResult
import com.ixrerex.core.api.calls.DigitalIdentityWebViewCall
import com.ixrerex.core.interfaces.DigitalIdScanPartInterface
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.core.network.ApiCall
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.core.util.LocaleUtil
import com.ixrerex.core.util.getBcp47
import com.ixrerex.core.util.getDeviceUtil
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.retry.IxrerexRetryReasonDigitalIdentity
import com.ixrerex.sdk.views.IxrerexAnimationView

import java.util.Locale

import org.json.JSONObject

internal class DigitalIdentityScanPart(
    controller: Controller,
    credential: IxrerexIDCredential,
    scanPartModel: DigitalIdScanPartModel,
    scanPartInterface: IxrerexScanPartInterface
) : ScanPart<DigitalIdScanPartModel>(
    controller,
    credential,
    scanPartModel,
    scanPartInterface
), DigitalIdScanPartInterface, ApiBinding {


    /**
     * Lists the call classes this binding handles; onResult and onError tell them apart by
     * comparing apiCallDataModel.call against these classes.
     */
    override val bindingClasses: Array<Class<out ApiCall<*>>>
        get() = arrayOf(
            DigitalIdentityWebViewCall::class.java,
            DigitalIdentityOutcomeCall::class.java
        )

    /**
     * Both start empty and are set only in onResult when a web view response arrives.
     */
    override var html = ""
    override var baseUrl = ""
    override var hasFallback = false

    override val scanMode = IxrerexScanMode.WEB

    private val cancelable = true

    override val isCancelable: Boolean
        get() = cancelable

    override fun start() {
        super.start()
        startWebView()
    }

    /**
     * Both start and retry call this, so each attempt starts again from PREPARE and reads the
     * authorization token current at that moment.
     */
    fun startWebView() {
        sendScanStep(IxrerexScanStep.PREPARE)
        val token: String = controller.getAuthorizationModel().token
        val digitalIDSubType: String = scanPartModel.selectionModel.digitalDocumentType.type
        val locale: Locale? = LocaleUtil.getLocale(controller.context)

        // A null locale falls back to en-US. The locale tag, sub type and dark mode flag sent here
        // are read back from the response data in onResult to build baseUrl.
        val bcp47 = locale?.getBcp47() ?: "en-US"
        val darkMode = getDeviceUtil().isDarkModeActive(controller.context)
        controller.backendManager.digitalIdentityWebView(token, digitalIDSubType, bcp47, darkMode)
    }

    override fun getHelpAnimation(animationView: IxrerexAnimationView) {
        //No-op - no help animation support for Digital ID
    }

    override fun retry(reason: IxrerexRetryReason) {
        super.retry(reason)
        startWebView()
    }

    override fun cancel() {
        super.cancel()
        controller.backendManager.cancelCall(true)
        reset()
    }

    override fun thirdPartyVerificationStarted() {
        sendScanStep(IxrerexScanStep.THIRD_PARTY_VERIFICATION)
    }

    /**
     * Handles the deep link only while the step is THIRD_PARTY_VERIFICATION. Any other link, or a
     * link that arrives in another step, returns false and sends nothing.
     */
    override fun consume(deepLink: Uri): Boolean {
        return if (deepLink.isDigitalIdentityDeepLink() && scanPartModel.scanStep == IxrerexScanStep.THIRD_PARTY_VERIFICATION) {
            Analytics.add(MobileEvents.userAction("deeplink", null, deepLink.toString()))
            sendScanStep(IxrerexScanStep.PROCESSING)
            controller.backendManager.digitalIdentityOutcome(controller.getAuthorizationModel().token)
            true
        } else {
            false
        }
    }

    /**
     * Callback method that is invoked if an ApiCall responded erroneous.
     *
     * @param apiCallDataModel ApiCallDataModel containing call-specific data.
     * @param error            The error thrown during the operation of the ApiCall.
     */
    override fun onError(apiCallDataModel: ApiCallDataModel<*>, error: Throwable?) {
        controller.onError(error, apiCallDataModel.call)
    }

    /**
     * Callback method that is invoked if an ApiCall completed successfully.
     *
     * @param apiCallDataModel ApiCallDataModel containing call-specific data.
     * @param result           The result of the operation.
     */
    override fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?) {
        val call = apiCallDataModel.call
        if (call == DigitalIdentityWebViewCall::class.java) {
            sendScanStep(IxrerexScanStep.STARTED)
            // STARTED is sent before the type check, so a result of any other type returns here
            // with the step left at STARTED and html unchanged.
            val digitalIdentityWebContent = result as? DigitalIdentityWebContentResult ?: return
            html = digitalIdentityWebContent.html

            // Each request value is used only if it has the expected type. Otherwise an empty
            // string goes into the URL, and darkMode follows the same rule.
            val jwt = if (apiCallDataModel.data[ApiCall.DATA_JWT] is String)
                apiCallDataModel.data[ApiCall.DATA_JWT] as String
            else
                ""

            val subType = if (apiCallDataModel.data["DATA_DI_SUBTYPE"] is String)
                apiCallDataModel.data["DATA_DI_SUBTYPE"] as String
            else
                ""

            val locale = if (apiCallDataModel.data["DATA_LOCALE"] is String)
                apiCallDataModel.data["DATA_LOCALE"] as String
            else
                ""

            val darkMode = if (apiCallDataModel.data["DATA_DARK_MODE"] is Boolean)
                apiCallDataModel.data["DATA_DARK_MODE"]
            else
                ""

            // Example: requestUrl R, jwt "abc", sub type "passport", locale "en-US" and dark mode
            // true give R?jwt=abc&di-subtype=PASSPORT&locale=en-US&darkmode=true.
            baseUrl = digitalIdentityWebContent.requestUrl + "?jwt=" + jwt + "&di-subtype=" + subType.uppercase(Locale.ROOT) + "&locale=" + locale + "&darkmode=" + darkMode
            sendScanStep(IxrerexScanStep.DIGITAL_IDENTITY_VIEW)
        } else if (call == DigitalIdentityOutcomeCall::class.java) {
            val outcomeJson = result as? JSONObject ?: return
            Log.d("DIGITAL ID - outcome: $outcomeJson")

            // optString returns an empty string when the key is missing, so that case takes the
            // retry branch.
            val outcome = outcomeJson.optString("outcome")
            scanPartModel.result = outcome
            // The comparison uses upper case with Locale.ROOT, so "success" and "Success" both
            // count, and casing does not depend on the device language.
            if (outcome.uppercase(Locale.ROOT) == "SUCCESS") {
                setComplete(true)
                sendScanStep(IxrerexScanStep.CAN_FINISH, scanPartModel)
            } else {
                // User cancellation is mapped to retry code 2
                val reason = if (outcome.uppercase(Locale.ROOT) == "USER_CANCELLATION") {
                    IxrerexRetryReasonDigitalIdentity.USER_CANCELLATION.code
                } else {
                    IxrerexRetryReasonDigitalIdentity.fromString(outcome)
                }

                // The retry code, taken from the cancellation constant or parsed from the outcome
                // text, selects the message that is sent with the RETRY step.
                val customMessage = getRetryMessage(reason, controller.context)
                sendScanStep(IxrerexScanStep.RETRY, IxrerexRetryReason(reason, customMessage))
            }
        }
    }
}
