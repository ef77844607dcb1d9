/*
 * Declares the monitoring operations that callers use: logout, the initialized check, engagement
 * requests and SDE sending. The two request methods return nothing and report their outcome
 * through the callback they are given.
 */
package com.evdedex.monitoring

import android.content.Context
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback
import com.evdedex.monitoring.sdk.callbacks.SdeCallback

interface IMonitoring {

    /**
     * Logout from monitoring
     */
    fun logout(): Boolean

    /**
     * Requests an engagement. The result or error arrives on callback, not as a return value.
     */
    fun getEngagement(
        context: Context,
        identities: List<LPMonitoringIdentity>?,
        monitoringParams: MonitoringParams?,
        lpAuthenticationParams: LPAuthenticationParams?,
        callback: EngagementCallback
    )

    /**
     * Sends SDE data for the given identities, with the outcome reported on callback.
     */
    fun sendSde(
        context: Context,
        identities: List<LPMonitoringIdentity>?,
        monitoringParams: MonitoringParams?,
        callback: SdeCallback
    )

    /**
     * Check if monitoring was initialized.
     */
    fun isInitialized(): Boolean
}
