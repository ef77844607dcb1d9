package com.evdedex.messaging.model

/**
 * One row of the conversation: who sent it, the text, when (ms), its conversation and event id,
 * what kind of row it is and its metadata (JSON, may be null).
 */
class MessagingChatMessage @JvmOverloads constructor(
    val originatorId: String?,
    val message: String,
    val timeStamp: Long,
    val conversationId: String?,
    val eventId: String?,
    val messageType: MessageType,
    val metadata: String? = null
) {
    enum class MessageType {
        CONSUMER, AGENT, DATE_HEADER, LOADING, UNREAD_INDICATOR, AGENT_URL, AGENT_FORM,
        AGENT_STRUCTURED_CONTENT, AGENT_MARKDOWN_HYPERLINK, CONSUMER_DOCUMENT
    }

    override fun toString() = "$messageType($eventId, $conversationId, $timeStamp): $message"
}
