package com.evdedex.api.response.types

/**
 * State of a conversation.
 */
enum class ConversationState {
    /**
     * Only two states; there is no separate resolved value.
     */
    OPEN, CLOSE
}
