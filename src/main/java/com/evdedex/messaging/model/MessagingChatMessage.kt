package com.evdedex.messaging.model

import com.evdedex.infra.model.Message

/**
 * One row of the conversation: who sent it, the text, when (ms), its conversation and event id,
 * what kind of row it is and its metadata (JSON, may be null). A co-browse row's event id is its
 * dialog's id; a consumer file row's event id is kept with its file (FilesTable).
 */
class MessagingChatMessage @JvmOverloads constructor(
    val originatorId: String?,
    val message: String,
    val timeStamp: Long,
    val conversationId: String?,
    eventId: String?,
    val messageType: MessageType,
    val metadata: String? = null
) : Message(eventId, conversationId) {
    /**
     * Stored by name in the messages table and read back with valueOf, so renaming or removing a
     * value breaks rows already stored.
     */
    enum class MessageType {
        CONSUMER, AGENT, DATE_HEADER, LOADING, UNREAD_INDICATOR, AGENT_URL, AGENT_FORM,
        AGENT_STRUCTURED_CONTENT, AGENT_MARKDOWN_HYPERLINK, CONSUMER_DOCUMENT, CONSUMER_IMAGE, COBROWSE
    }

    override fun toString() = "$messageType($eventId, $conversationId, $timeStamp): $message"
}
