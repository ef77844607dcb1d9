package com.evdedex.infra

import com.evdedex.infra.callbacks.InitEvdeDexCallBack

/**
 * What the SDK is initialised with: the brand (account), the host app's id, monitoring's params
 * (none: monitoring is not set up) and the callback told how it went.
 */
class InitEvdeDexProperties(
    val brandId: String?,
    val appId: String?,
    val monitoringInitParams: MonitoringInitParams?,
    val initCallBack: InitEvdeDexCallBack?
)
