package ixrerex.detection

/**
 * The document finder's own update states: the shown corners (first) and the rejected ones (second).
 */
object DocFinderUpdateState {
    val stateIdFirst = DetectionState.STATE_ID_FIRST
    val stateIdSecond = DetectionState.STATE_ID_SECOND
}
