/*
 * Converts a JalleLor failure reason into an integer error code using a single when expression.
 */
package ixrerex.jallelor

import com.jallelor.sdk.JalleLor

/**
 * Delegates unchanged to mapFailureReason, so both functions return the same code. For example,
 * TOO_DARK gives 103 from either one.
 */
fun getErrorCode(reason: JalleLor.FailureReason): Int {
    return mapFailureReason(reason = reason)
}

/**
 * Maps jalleLor failure reasons to numeric codes 101–111. Any reason not listed, including new ones,
 * falls back to 100.
 */
fun mapFailureReason(reason: JalleLor.FailureReason): Int {
    return when(reason) {
        JalleLor.FailureReason.TOO_MUCH_MOVEMENT -> 101
        JalleLor.FailureReason.TOO_BRIGHT -> 102
        JalleLor.FailureReason.TOO_DARK -> 103
        JalleLor.FailureReason.MISALIGNED_FACE -> 104
        JalleLor.FailureReason.EYES_CLOSED -> 105
        JalleLor.FailureReason.FACE_TOO_FAR -> 106
        JalleLor.FailureReason.FACE_TOO_CLOSE -> 107
        JalleLor.FailureReason.SUNGLASSES -> 108
        JalleLor.FailureReason.OBSCURED_FACE -> 109
        JalleLor.FailureReason.USER_TIMEOUT -> 110
        JalleLor.FailureReason.NOT_SUPPORTED -> 111
        else -> 100
    }
}
