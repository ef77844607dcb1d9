package com.evdedex.messaging.utils

/**
 * Contains constants related to the messaging SDK.
 *
 */
object MessagingConst {
    /**
     * Key for the message.
     */
    const val KEY_MESSAGE = "message"

    /**
     * Key for the event.
     */
    const val KEY_EVENT = "event"

    /**
     * Key for the type
     */
    const val KEY_TYPE = "type"

    /**
     * Key for the rich content.
     */
    const val KEY_RICH_CONTENT = "content"

    /**
     * Key for the content type.
     */
    const val KEY_CONTENT_TYPE = "contentType"

    /**
     * Key for the quick replies.
     */
    const val KEY_QUICK_REPLIES = "quickReplies"

    // Welcome message
    /**
     * Value for the WelcomeMessage
     */
    const val VALUE_WELCOME_MESSAGE = "WelcomeMessage"

    // Proactive message
    /**
     * Value for the Proactive message
     */
    const val VALUE_PROACTIVE = "Proactive"

    // Content event
    /**
     * Value for the Content event
     */
    const val VALUE_CONTENT_EVENT = "ContentEvent"

    /**
     * Value for the Rich content event
     */
    const val VALUE_RICH_CONTENT_EVENT = "RichContentEvent"

    /**
     * Value for the content Plain text
     */
    const val VALUE_TEXT_PLAIN = "text/plain"
}
