package com.ixrerex.core.enums

/**
 * Outcome of a document's chip verification.
 */
enum class EMRTDStatus { NOT_AVAILABLE, NOT_PERFORMED, VERIFIED, DENIED }
