package com.evdedex.infra.model.errors

/**
 * Why an authentication failed.
 */
class AuthError(message: String?, cause: Throwable? = null) : Exception(message, cause)
