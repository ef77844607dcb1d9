/*
 * Holds one analytics session's state: nanosecond timestamps, sampling settings, and lists of
 * pending and sent events.
 */
package ixrerex.core

import com.ixrerex.analytics.AnalyticsEvent
import com.ixrerex.commons.PersistWith
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.util.concurrentMutableListOf
import java.util.UUID

@PersistWith("AnalyticsModel")
class AnalyticsModel : StaticModel {

    var startTimeNs = 0L
    var endTimeNs = 0L
    var lastEventTimeNs = 0L
    var sampled = false

    val pendingEvents = concurrentMutableListOf<AnalyticsEvent>()
    val sentEvents = concurrentMutableListOf<AnalyticsEvent>()

    /**
     * Only this class can set the id, so outside code reads it but cannot replace it; each
     * instance starts with a new random UUID.
     */
    var sessionId: UUID = UUID.randomUUID()
        private set
    var sampleRate = 10
    var enabled = true
}
