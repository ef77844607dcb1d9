/*
 * Exposes one shared Monitoring instance as a process-wide object, and forwards initMonitoring and
 * each IMonitoring call to it unchanged. Because the instance lives in this object, the state set
 * by initMonitoring lasts across calls until logout. Every caller sees the same account and
 * initialized flag.
 */
package com.evdedex.monitoring

import android.content.Context
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringInternalInitParams
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback
import com.evdedex.monitoring.sdk.callbacks.SdeCallback

internal object MonitoringFactory: IMonitoring {

    //Monitoring Object:
    val monitoring: Monitoring = Monitoring()

    //Monitoring Init Method:

    fun initMonitoring(monitoringInternalInitParams: MonitoringInternalInitParams): Boolean {
        // Returns false for an empty account id. Calling it again reinitializes the same instance
        // and replaces its cache and executor.
        return monitoring.init(monitoringInternalInitParams)
    }

    override fun logout(): Boolean {
        return monitoring.logout()
    }

    override fun getEngagement(
        context: Context,
        identities: List<LPMonitoringIdentity>?,
        monitoringParams: MonitoringParams?,
        lpAuthenticationParams: LPAuthenticationParams?,
        callback: EngagementCallback
    ) {
        monitoring.getEngagement(context, identities, monitoringParams, lpAuthenticationParams, callback)
    }

    override fun sendSde(
        context: Context,
        identities: List<LPMonitoringIdentity>?,
        monitoringParams: MonitoringParams?,
        callback: SdeCallback
    ) {
        monitoring.sendSde(context, identities, monitoringParams, callback)
    }

    /**
     * Reflects the last init or logout made through any caller.
     */
    override fun isInitialized(): Boolean {
        return monitoring.isInitialized()
    }
}
