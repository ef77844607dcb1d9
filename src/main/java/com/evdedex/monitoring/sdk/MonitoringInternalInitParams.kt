package com.evdedex.monitoring.sdk

import android.content.Context

/**
 * What monitoring is initialised with: the app's context, the account and the app install id.
 */
data class MonitoringInternalInitParams(val applicationContext: Context?, val accountId: String?, val appInstallId: String?)
