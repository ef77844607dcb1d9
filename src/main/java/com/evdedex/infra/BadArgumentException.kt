package com.evdedex.infra

/**
 * An argument that a constructor cannot take.
 */
class BadArgumentException(message: String) : Exception(message)
