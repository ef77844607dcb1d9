/*
 * Takes two unique state ids for corner updates from the shared counter.
 */
package ixrerex.detection

import com.ixrerex.core.extraction.ExtractionUpdateState

object DetectionState : ExtractionUpdateState() {
    val STATE_ID_CORNERS = id.getAndIncrement()
    val STATE_ID_REJECTED_CORNERS = id.getAndIncrement()
}
