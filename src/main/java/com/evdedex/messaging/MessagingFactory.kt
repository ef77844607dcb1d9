package com.evdedex.messaging

/**
 * Hands out the messaging controller that EvdeDex.initialize made last.
 */
class MessagingFactory private constructor() {
    /**
     * Unset until initialization assigns it, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var controller: Messaging

    companion object {
        private val instance = MessagingFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
