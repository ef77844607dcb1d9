package com.evdedex.infra

import com.evdedex.infra.model.LPWelcomeMessage

/**
 * How the conversation screen opens: the campaign a new conversation belongs to, the welcome
 * message, and how many days of past conversations it shows (-1: all), counted from their start
 * or end date.
 */
class ConversationViewParams {
    var campaignInfo: CampaignInfo? = null
    var lpWelcomeMessage: LPWelcomeMessage? = null
    /**
     * -1 means all history. Only the chaining setters below change it.
     */
    var historyMaxDays = -1
        private set
    var historyMaxDaysType = LPConversationHistoryMaxDaysDateType.startConversationDate
        private set

    /**
     * apply returns this, so the setters chain.
     */
    fun setHistoryConversationsMaxDays(days: Int) = apply { historyMaxDays = days }

    fun setHistoryConversationMaxDaysType(type: LPConversationHistoryMaxDaysDateType) = apply { historyMaxDaysType = type }
}
