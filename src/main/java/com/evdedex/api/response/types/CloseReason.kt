package com.evdedex.api.response.types

/**
 * Who closed a dialog.
 */
enum class CloseReason {
    /**
     * valueOf matches these names exactly; renaming one changes which strings parse.
     */
    CONSUMER, AGENT, SYSTEM
}
