package com.ixrerex.analytics

import ixrerex.core.AnalyticsModel

class MetaInfo : HashMap<String, Any?>()

class AnalyticsEvent(val type: String, val name: String, val metaInfo: MetaInfo?, val value: String?) {
    val timeNs = System.nanoTime()
}

object MobileEvents {
    fun userAction(name: String, metaInfo: MetaInfo?, value: String?) = AnalyticsEvent("userAction", name, metaInfo, value)
    fun misc(name: String, metaInfo: MetaInfo? = null) = AnalyticsEvent("misc", name, metaInfo, null)
}

/**
 * Collects the session's events into the current AnalyticsModel, which the Controller hands in.
 */
object Analytics {
    @Volatile
    var model = AnalyticsModel()

    fun add(event: AnalyticsEvent) {
        val m = model
        if (!m.enabled) return
        if (m.startTimeNs == 0L) m.startTimeNs = event.timeNs
        m.lastEventTimeNs = event.timeNs
        m.pendingEvents.add(event)
    }
}
