package com.evdedex.api.response.types

/**
 * State of a dialog.
 */
enum class DialogState {
    /**
     * The server reports a closed dialog as "CLOSE", as the bubbles example checks.
     */
    OPEN, CLOSE
}
