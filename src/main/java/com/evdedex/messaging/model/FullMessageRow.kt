package com.evdedex.messaging.model

/**
 * A row of the conversation list: its message, or a date header made for a day.
 */
class FullMessageRow(val messagingChatMessage: MessagingChatMessage) {
    companion object {
        /**
         * A header row has no originator, conversation or event id, and its text is the header's
         * label.
         */
        @JvmStatic
        fun createDateHeader(timestamp: Long, text: String) =
            FullMessageRow(MessagingChatMessage(null, text, timestamp, null, null, MessagingChatMessage.MessageType.DATE_HEADER))
    }
}
