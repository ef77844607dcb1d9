package com.ixrerex.sdk.interfaces

import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanUpdate

/**
 * The host's side of a scan part: each step with its data, progress updates, completion, and backend errors.
 */
interface IxrerexScanPartInterface {
    fun onScanStep(step: IxrerexScanStep, data: Any?)
    /**
     * Optional; the default ignores updates.
     */
    fun onUpdate(update: IxrerexScanUpdate, data: Any?) {}
    fun onComplete(result: Any?)
    /**
     * ExtractionScanPart also sends plugin and extraction errors here.
     */
    fun onError(error: Throwable?)
}
