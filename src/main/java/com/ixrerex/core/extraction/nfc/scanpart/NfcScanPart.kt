/*
 * Reads an identity document's chip over NFC through the injected controller and turns the outcome
 * into an upload of the scan part. Reading starts only once an activity is attached, whether
 * through start or setActivityAttacher. The controller then streams per-check results to onUpdate,
 * which collects them into readResults, additionalData and mrzString. A final onResult, or a
 * terminal onError, writes that state into the document's MrzDataModel and uploads it. Errors
 * either request a retry, which clears the error flags and restarts reading, or end the read with
 * partial data. The upload callbacks filtered on UploadCall report CAN_FINISH once the upload
 * succeeds.
 */
package com.ixrerex.core.extraction.nfc.scanpart

import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MetaInfo
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.utils.FileUtil
import com.ixrerex.core.Controller
import com.ixrerex.core.api.calls.UploadCall
import com.ixrerex.core.enums.EMRTDStatus
import com.ixrerex.core.environment.Environment
import com.ixrerex.core.extraction.nfc.R
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface
import com.ixrerex.core.interfaces.ActivityAttacherInterface
import com.ixrerex.core.model.InvokeOnUiThread
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.core.network.ApiCall
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanUpdate
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.views.IxrerexActivityAttacher
import com.ixrerex.sdk.views.IxrerexAnimationView
import ixrerex.nfc.CertificateStore
import ixrerex.nfc.ImageMimeTypes
import ixrerex.nfc.MrtdAccessSpec
import ixrerex.nfc.MrtdCheckResult
import ixrerex.nfc.MrtdCheckStatus
import ixrerex.nfc.MrtdCheckType
import ixrerex.nfc.MrtdRawData
import ixrerex.nfc.MrtdResultModel
import ixrerex.nfc.NfcCardAnimator
import net.sf.scuba.smartcards.CardServiceException
import java.io.File
import java.util.Date
import java.util.Locale

internal class NfcScanPart(controller: Controller,
                           credential: IxrerexIDCredential,
                           scanPartModel: PhysicalIdScanPartModel,
                           scanPartInterface: IxrerexScanPartInterface,
                           private val nfcController: NfcControllerInterface) :
    ScanPart<PhysicalIdScanPartModel>(controller, credential, scanPartModel, scanPartInterface),
    ActivityAttacherInterface,
    SubscriberWithUpdate<MrtdCheckResult, MrtdCheckResult>,
    ApiBinding {

    private var fallback: Boolean = false
    override val hasFallback: Boolean
        get() = fallback

    private var cancelable: Boolean = true
    override val isCancelable: Boolean
        get() = cancelable

    override val scanMode: IxrerexScanMode
        get() = IxrerexScanMode.NFC

    /**
     * Holds every non-INIT check result seen since the last INIT update; both onError and onResult
     * build their MrtdResultModel from it.
     */
    private var readResults: MutableList<MrtdCheckResult> = ArrayList()
    private var additionalData: MrtdRawData? = null
    private var mrzString: String? = null

    private var activityAttacher: IxrerexActivityAttacher? = null
    private val progressSteps: Int
    /**
     * Set by onError and by an unfinished final result; while true, startReading enables the
     * reader with false; only retry clears it.
     */
    private var hasError: Boolean = false
    /**
     * True only when the failing check was BAC_CHECK with a CardServiceException cause; it selects
     * DENIED over NOT_PERFORMED and retry reason 302 over 303.
     */
    private var bacFailed: Boolean = false

    private var usOrCanada = false
    private var nfcMandatory = false
    private var maxRetries = 0
    /**
     * Incremented once per error-triggered retry and never reset by retry, so the retry budget
     * holds across attempts.
     */
    private var retryCount = 0

    init {
        val documentData = scanPartModel.documentData
        // Construction throws IllegalArgumentException without document data, because the chip
        // access spec is built from it.
        require(documentData != null)

        val settingsModel = controller.dataManager.get(SettingsModel::class.java)

        // Missing fields fall back to an empty string or the current date, so the spec can always
        // be built.
        val mrtdAccessSpec = MrtdAccessSpec(
            documentData.idNumber ?: "",
            documentData.dob ?: Date(),
            documentData.expiryDate ?: Date(),
            documentData.issuingCountry ?: "",
            settingsModel.downloadNfcImage)

        // Step count is the enum size minus one, or minus two when the face image is not
        // downloaded; for example an eight-value enum gives seven or six steps.
        progressSteps = MrtdCheckType.values().size - if (settingsModel.downloadNfcImage) 1 else 2
        nfcController.subscriber = this
        nfcController.tagAccessSpec = mrtdAccessSpec

        nfcController.certificateModel = controller.dataManager.get(CertificateStore::class.java)

        // The country check is case-insensitive; the flag only selects the help animation variant
        // in getHelpAnimation.
        usOrCanada = mrtdAccessSpec.country.equals("USA", true) || mrtdAccessSpec.country.equals("CAN", true)

        nfcMandatory = settingsModel.nfcMandatory
        maxRetries = settingsModel.nfcRetries
        retryCount = 0
    }

    override fun start() {
        super.start()
        startReading()
    }

    private fun startReading() {
        // Without an activity the host is asked to attach one; setActivityAttacher then calls back
        // into this method.
        if (activityAttacher?.activity == null) {
            sendScanStep(IxrerexScanStep.ATTACH_ACTIVITY)
            return
        }

        if (!nfcController.isNfcEnabled(controller.context)) {
            // Reason code 301 means the device's NFC is switched off, so reading cannot begin.
            sendScanStep(IxrerexScanStep.RETRY, IxrerexRetryReason(301, controller.context.getString(R.string.ixrerex_nfc_retry_enable_capability)))
            return
        }

        // NFC is known to be on at this point, so the reader is enabled exactly when no error is
        // pending.
        nfcController.setEnabled(nfcController.isNfcEnabled(controller.context) && !hasError)
        nfcController.start(activityAttacher?.activity!!)
        sendScanStep(IxrerexScanStep.STARTED, scanPartModel.credentialPart)
    }

    private fun stopNfc() {
        nfcController.setEnabled(false)
        nfcController.subscriber = null
    }

    override fun cancel() {
        (scanPartModel.documentData as MrzDataModel).eMRTDStatus = if (bacFailed) EMRTDStatus.DENIED else EMRTDStatus.NOT_PERFORMED
        // Disabling the reader and detaching the subscriber before the base cancel stops further
        // chip callbacks reaching this part.
        stopNfc()
        super.cancel()
    }

    override fun finish() {
        stopNfc()
        super.finish()
    }

    override fun getHelpAnimation(animationView: IxrerexAnimationView) {
        animationView.removeAllViews()
        // Inflated with attachToRoot false and added explicitly below, so the view is added to
        // animationView exactly once.
        val animatorView = LayoutInflater.from(animationView.context).inflate(R.layout.ixrerex_nfc_helpanimation, animationView, false) as RelativeLayout
        val animator = NfcCardAnimator(animationView.context)
        animationView.addView(animatorView)

        animator.setup(animationView, usOrCanada)
        animator.start()
        // The animator is kept on the view's tag so it stays reachable from the view after this
        // method returns.
        animationView.tag = animator
    }

    override fun setActivityAttacher(activityAttacher: IxrerexActivityAttacher?) {
        this.activityAttacher = activityAttacher
        // Each new attacher triggers a read attempt; a null attacher just asks again for
        // ATTACH_ACTIVITY.
        startReading()

    }

    /**
     * Only UploadCall is bound; both ApiCallDataModel callbacks below also check for it.
     */
    override val bindingClasses: Array<Class<out ApiCall<*>>> get() {
        return arrayOf(UploadCall::class.java)
    }

    @InvokeOnUiThread
    override fun onUpdate(readResult: MrtdCheckResult) {
        // INIT is neither stored nor counted as progress; it is handled by handleStarted in the
        // when below.
        if (readResult.type != MrtdCheckType.INIT) {
            readResults.add(readResult)

            // progress update
            val progressForType = readResult.type.ordinal * (100 / progressSteps)
            // The percentage is the ordinal times the integer share per step; with seven steps the
            // share is 100 / 7 = 14, so ordinal 3 reports 42.
            sendUpdate(IxrerexScanUpdate.NFC_EXTRACTION_PROGRESS, progressForType)
            Log.d(TAG, "onProgressUpdate: $readResult")
        }

        when (readResult.type) {
            // Raw chip data is kept for the result model built at the end.
            MrtdCheckType.ADDITIONAL_DATA -> additionalData = readResult.value as MrtdRawData?
            MrtdCheckType.READ_LDS -> logMrzLines(readResult)
            MrtdCheckType.FACE_IMAGE ->
                if (readResult.status == MrtdCheckStatus.SUCCESSFUL) {
                    // Only a SUCCESSFUL face image is saved; a FAILED one becomes an analytics
                    // event carrying the throwable's message, and any other status is ignored.
                    saveImageData(readResult)
                } else if (readResult.status == MrtdCheckStatus.FAILED) {
                    // send error event with additional info
                    val metaInfo = MetaInfo()
                    metaInfo["additionalData"] = readResult.throwable?.message
                    Analytics.add(MobileEvents.misc("nfcImageError", metaInfo))
                }
            // INIT clears readResults, so a restarted read does not mix in results from the
            // previous attempt.
            MrtdCheckType.INIT -> handleStarted()
            else -> {
            }
        }
    }

    private fun logMrzLines(readResult: MrtdCheckResult) {
        mrzString = readResult.value as String?
        if (mrzString != null) {
            // The MRZ string is split at its midpoint; 88 characters give two lines of 44, and an
            // odd length such as 89 puts the extra character in line two.
            val line1Length = mrzString!!.length / 2
            val mrzLine1 = mrzString!!.substring(0, line1Length)
            val mrzLine2 = mrzString!!.substring(line1Length)

            Log.i(TAG, "MRZ line 1: $mrzLine1")
            Log.i(TAG, "MRZ line 2: $mrzLine2")
        }
    }

    private fun handleStarted() {
        Log.d(TAG, "onStarted")
        readResults.clear()
        sendUpdate(IxrerexScanUpdate.NFC_EXTRACTION_STARTED)
    }

    @InvokeOnUiThread
    override fun onError(error: Throwable) {
        // Errors that are not MrtdCheckResult are ignored entirely, and the reader is left
        // enabled.
        if (error !is MrtdCheckResult)
            return

        nfcController.setEnabled(false)
        hasError = true
        bacFailed = error.type == MrtdCheckType.BAC_CHECK && error.throwable is CardServiceException
        Log.d(TAG, "onError: $error")

        // Partial results are stored with the flag false, whereas onResult passes true.
        val resultModel = MrtdResultModel(readResults, additionalData, mrzString)
        (scanPartModel.documentData as? MrzDataModel)?.run {
            setMrtdData(resultModel, false)
            eMRTDStatus = if (bacFailed) EMRTDStatus.DENIED else EMRTDStatus.NOT_PERFORMED
        }

        // With nfcMandatory the retries never run out; otherwise with maxRetries 2 the first two
        // errors retry and the third ends the read.
        if (retryCount < maxRetries || nfcMandatory) {
            // retry process
            retryCount++
            val retryReason = if (bacFailed) {
                IxrerexRetryReason(302, controller.context.getString(R.string.ixrerex_nfc_retry_error_general))
            } else {
                IxrerexRetryReason(303, controller.context.getString(R.string.ixrerex_nfc_retry_tag_lost))
            }
            sendScanStep(IxrerexScanStep.RETRY, retryReason)
        } else {
            // Once retries are exhausted, the partial data is uploaded; unlike onResult,
            // isComplete is not set here.
            sendUpdate(IxrerexScanUpdate.NFC_EXTRACTION_FINISHED)
            // upload result at the end of the process
            uploadResult()
        }
    }

    @InvokeOnUiThread
    override fun onResult(readResult: MrtdCheckResult?) {
        nfcController.setEnabled(false)
        Log.d(TAG, "onComplete")

        // A result that is not finished is treated as a terminal error state. Nothing is stored
        // or uploaded, and hasError keeps the reader disabled until retry clears it.
        if (readResult?.isFinished == false) {
            hasError = true
            return
        }

        // Collects every stored result, the raw data and the MRZ into one debug log entry.
        val string = buildString {
            append("NFC Scan results")
            append("\n")
            for (result in readResults) {
                append(result.toString())
                append("\n")
            }
            if (additionalData != null) {
                append("\n")
                append(additionalData.toString())
            }

            if (mrzString != null) {
                append("\n")
                append(mrzString!!)
            }
        }

        Log.d(TAG, string)

        val resultModel = MrtdResultModel(readResults, additionalData, mrzString)

        logScanResult(resultModel)

        sendUpdate(IxrerexScanUpdate.NFC_EXTRACTION_FINISHED)

        // Chip fields are written only when raw data is present; otherwise the document data is
        // left as it is, but the part is still uploaded.
        if (scanPartModel.documentData != null && resultModel.rawData != null) {
            (scanPartModel.documentData as MrzDataModel).apply {
                // The issuing date is overwritten only when the chip supplies one.
                resultModel.rawData?.issuingInfo?.issuingDate?.let { issuingDate = it }
                eMRTDStatus = resultModel.getVerificationStatus()
                placeOfBirth = resultModel.getPlaceOfBirth()
            }
            (scanPartModel.documentData as MrzDataModel).setMrtdData(resultModel, true)
        }

        // isComplete is set here and again when the upload succeeds.
        isComplete = true
        uploadResult()
    }

    /**
     * Logs each check's description, the raw data or a warning that none is present, and the MRZ
     * string.
     */
    private fun logScanResult(result: MrtdResultModel?) {
        if (result == null) {
            Log.w(TAG, "no MrtdScanResult present")
            return
        }

        for (checkResult in result.readResults) {
            Log.d(TAG, checkResult.description)
        }

        val additionalData = result.rawData
        if (additionalData != null) {
            Log.d(TAG, additionalData.toString())
        } else {
            Log.w(TAG, "no additional data present!")
        }

        Log.d(TAG, "MRZ: " + result.mrzString)
    }

    private fun saveImageData(readResult: MrtdCheckResult) {
        // The value is cast to a pair of MIME type and image bytes.
        val imageData = readResult.value as Pair<String, ByteArray?>?
        if (imageData != null) {
            val targetDir = Environment.getDataDirectory(controller.context)
            // The name is built from the current time in milliseconds; Locale.ENGLISH keeps the
            // digits ASCII on every device locale.
            val filename = String.format(Locale.ENGLISH, "tmp_%d", System.currentTimeMillis())
            val file = File(targetDir, filename)

            imageData.second?.let { data ->
                FileUtil.saveToFile(data, file, controller.getAuthorizationModel().sessionKey)
            }

            scanPartModel.fileData.mimeType = imageData.first
            // Only JPEG and JPEG 2000 MIME types map to a file type; any other type gives an empty
            // string.
            scanPartModel.fileData.fileType = when (imageData.first) {
                ImageMimeTypes.getJpgMimeType() -> "JPG"
                ImageMimeTypes.getJpeg2000MimeType() -> "JPEG_2000"
                else -> ""
            }
            scanPartModel.fileData.path = file.absolutePath
        }

    }

    fun uploadResult() {
        // The outcome arrives in the two ApiCallDataModel callbacks below.
        controller.backendManager.uploadPart(credential, scanPartModel)
    }

    override fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?) {
        if (apiCallDataModel.call == UploadCall::class.java) {
            isComplete = true
            // CAN_FINISH is sent only after the upload call reports success.
            sendScanStep(IxrerexScanStep.CAN_FINISH)
        }
    }

    override fun onError(apiCallDataModel: ApiCallDataModel<*>, error: Throwable?) {
        if (apiCallDataModel.call == UploadCall::class.java) {
            // Upload failures go to the controller's error handler; this part does not retry the
            // upload itself.
            controller.onError(error, apiCallDataModel.call)
        }
    }

    override fun retry(reason: IxrerexRetryReason) {
        // Clearing the flags before startReading lets the reader be enabled again; retryCount is
        // kept.
        super.retry(reason)
        hasError = false
        bacFailed = false
        startReading()
    }

    companion object {
        /**
         * Log tag used for every log line in this class.
         */
        private const val TAG = "NfcPresenter"
    }
}
