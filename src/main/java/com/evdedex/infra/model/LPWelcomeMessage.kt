package com.evdedex.infra.model

/**
 * The message shown to the consumer before a conversation starts, with quick-reply options
 * (numberOfItemsPerRow to a row) whose value is sent when pressed; messageFrequency says whether
 * it shows at every conversation or only the first.
 */
class LPWelcomeMessage(val welcomeMessage: String?) {
    enum class MessageFrequency { FIRST_TIME_CONVERSATION, EVERY_CONVERSATION }

    var messageOptions: List<MessageOption> = emptyList()
    /**
     * Defaults: no options, 8 to a row, shown only at the first conversation.
     */
    var numberOfItemsPerRow = 8
    var messageFrequency = MessageFrequency.FIRST_TIME_CONVERSATION
}
