package com.evdedex.api.response.types

/**
 * Time-to-respond category of a conversation.
 */
enum class TTRType {
    /**
     * Three categories; valueOf accepts exactly these names.
     */
    NORMAL, URGENT, PRIORITIZED
}
