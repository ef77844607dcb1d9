package com.ixrerex.sdk.retry

import java.util.Locale

class IxrerexRetryReason(val reason: Int, val customMessage: String?) {
    override fun toString() = "IxrerexRetryReason($reason, $customMessage)"
}

/**
 * Retry codes of the digital identity outcomes; anything unknown is a general error.
 */
enum class IxrerexRetryReasonDigitalIdentity(val code: Int) {
    ERROR(1), USER_CANCELLATION(2), DENIED(3), EXPIRED(4);

    companion object {
        fun fromString(outcome: String): Int =
            values().firstOrNull { it.name == outcome.uppercase(Locale.ROOT) }?.code ?: ERROR.code
    }
}
