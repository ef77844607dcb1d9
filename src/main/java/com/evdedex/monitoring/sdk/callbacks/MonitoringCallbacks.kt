/*
 * Declares the error kinds and the two result interfaces that monitoring requests report through,
 * each interface with one success and one error method.
 */
package com.evdedex.monitoring.sdk.callbacks

import com.evdedex.monitoring.sdk.responses.LPEngagementResponse
import com.evdedex.monitoring.sdk.responses.LPSdeResponse

/**
 * Why a monitoring call failed.
 */
enum class MonitoringErrorType {
    /**
     * CSDS_ERROR covers a failed or domain-less CSDS lookup; REQUEST_ERROR covers a failed request
     * or an unreadable response.
     */
    NOT_INITIALIZED, NO_NETWORK, PARAMETER_MISSING, CSDS_ERROR, REQUEST_ERROR
}

/**
 * Result of getEngagement.
 */
interface EngagementCallback {
    fun onSuccess(lpEngagementResponse: LPEngagementResponse)

    fun onError(errorType: MonitoringErrorType, exception: Exception?)
}

/**
 * Result of sendSde.
 */
interface SdeCallback {
    fun onSuccess(lpSdeResponse: LPSdeResponse)

    fun onError(errorType: MonitoringErrorType, exception: Exception?)
}
