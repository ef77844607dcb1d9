package com.evdedex.monitoring.managers

import com.evdedex.monitoring.cache.MonitoringParamsCache

/**
 * The brand and params cache that a monitoring session's requests share.
 */
class MonitoringRequestManager(val brandId: String?, val paramsCache: MonitoringParamsCache)
