package ixrerex.detection

/**
 * The document finder's own update states: the shown corners and the rejected ones.
 */
object DocFinderUpdateState {
    /**
     * These are DetectionState's own ids, so both names compare equal.
     */
    val corners = DetectionState.STATE_ID_CORNERS
    val rejectedCorners = DetectionState.STATE_ID_REJECTED_CORNERS
}
