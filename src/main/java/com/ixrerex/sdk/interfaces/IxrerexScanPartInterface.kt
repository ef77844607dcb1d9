package com.ixrerex.sdk.interfaces

import com.ixrerex.sdk.enums.IxrerexScanStep

/**
 * The host's side of a scan part: each step with its data, completion, and backend errors.
 */
interface IxrerexScanPartInterface {
    fun onScanStep(step: IxrerexScanStep, data: Any?)
    fun onComplete(result: Any?)
    fun onError(error: Throwable?)
}
