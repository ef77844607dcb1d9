package com.evdedex.infra.model.types

/**
 * Why a connection step failed.
 */
interface FailureReason

/**
 * Authentication failures.
 */
enum class AuthFailureReason : FailureReason {
    /**
     * Other failure kinds can be enums implementing FailureReason alongside this one.
     */
    USER_EXPIRED,
    TOKEN_EXPIRED,
    INVALID_CERTIFICATE
}
