/*
 * Base of every scan part: it holds the controller, credential, model and host interface. It
 * records each scan step on the model before reporting it and tells the host when the part
 * completes. A subclass that is also an ApiBinding is bound to the backend manager in start, so
 * overrides must call super.start.
 */
package com.ixrerex.core.scanpart

import android.content.Context
import com.ixrerex.core.Controller
import com.ixrerex.core.R
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanUpdate
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReasonDigitalIdentity
import com.ixrerex.sdk.views.IxrerexAnimationView

/**
 * One part of a verification: it moves through scan steps, which it reports to the host.
 */
abstract class ScanPart<M : ScanPartModel>(
    val controller: Controller,
    val credential: IxrerexCredential,
    val scanPartModel: M,
    val scanPartInterface: IxrerexScanPartInterface
) {
    abstract val scanMode: IxrerexScanMode
    open val isCancelable = false
    open val hasFallback = false

    /**
     * Every assignment of true calls onComplete with the model, so completing twice reports twice;
     * false reports nothing.
     */
    var isComplete = false
        set(value) {
            field = value
            if (value) scanPartInterface.onComplete(scanPartModel)
        }

    open fun start() {
        if (this is ApiBinding) controller.backendManager.bind(this)
    }

    abstract fun getHelpAnimation(animationView: IxrerexAnimationView)

    open fun retry(reason: com.ixrerex.sdk.retry.IxrerexRetryReason) = setComplete(false)

    open fun cancel() {}

    open fun finish() {}

    fun reset() {
        scanPartModel.scanStep = null
        setComplete(false)
    }

    fun sendScanStep(step: IxrerexScanStep, data: Any? = null) {
        scanPartModel.scanStep = step
        scanPartInterface.onScanStep(step, data)
    }

    fun sendUpdate(update: IxrerexScanUpdate, data: Any? = null) = scanPartInterface.onUpdate(update, data)

    /**
     * The JVM name keeps this function from clashing with the setComplete setter that the
     * isComplete property generates.
     */
    @JvmName("markComplete")
    fun setComplete(complete: Boolean) {
        isComplete = complete
    }

    /**
     * ERROR and any unknown code fall to the general message; e.g. code 3 gives the denied string.
     */
    fun getRetryMessage(reason: Int, context: Context): String = context.getString(
        when (reason) {
            IxrerexRetryReasonDigitalIdentity.USER_CANCELLATION.code -> R.string.ixrerex_retry_user_cancellation
            IxrerexRetryReasonDigitalIdentity.DENIED.code -> R.string.ixrerex_retry_denied
            IxrerexRetryReasonDigitalIdentity.EXPIRED.code -> R.string.ixrerex_retry_expired
            else -> R.string.ixrerex_retry_general
        }
    )
}
