package com.evdedex.monitoring.sdk.api

import android.content.Context
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback

/**
 * Monitoring for the host app; it is set up by EvdeDex.initialize with MonitoringInitParams.
 */
object EvdedexMonitoring {
    /** The engagements offered to the consumers [identities] on the entry points of [monitoringParams]. */
    @JvmStatic
    fun getEngagement(context: Context, identities: List<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, callback: EngagementCallback) =
        MonitoringFactory.getEngagement(context, identities, monitoringParams, null, callback)
}
