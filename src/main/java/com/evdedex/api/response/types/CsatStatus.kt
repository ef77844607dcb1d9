package com.evdedex.api.response.types

/**
 * Whether the consumer filled or skipped the satisfaction survey.
 */
enum class CsatStatus {
    /**
     * Only filled or skipped; a dismissed survey has no value here.
     */
    FILLED, SKIPPED
}
