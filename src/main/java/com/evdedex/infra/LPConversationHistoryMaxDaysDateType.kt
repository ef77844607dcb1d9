package com.evdedex.infra

/**
 * Which date of a past conversation the history's max days are counted from.
 */
enum class LPConversationHistoryMaxDaysDateType {
    /**
     * startConversationDate is ConversationViewParams' default.
     */
    startConversationDate, endConversationDate
}
