package com.evdedex.monitoring.cache

/**
 * The ids that monitoring requests of a brand carry: the app install id, and the session and
 * visitor ids that the server issued.
 */
class MonitoringParamsCache(val brandId: String) {
    var sessionId: String? = null
    var visitorId: String? = null
    var installId: String? = null
        private set

    fun setAppInstallId(appInstallId: String?) {
        installId = appInstallId
    }

    /**
     * This clears the install id too. Later request URLs carry none until setAppInstallId is
     * called again.
     */
    fun clear() {
        sessionId = null
        visitorId = null
        installId = null
    }
}
