package com.evdedex.infra.analytics.events

import com.evdedex.infra.analytics.AnalyticsEvent
import com.evdedex.infra.analytics.AnalyticsService
import com.evdedex.infra.analytics.EventName
import com.evdedex.infra.analytics.EventProperty
import com.evdedex.infra.auth.LPAuthenticationType

/**
 * Analytics consumer actions event
 */
open class LPAnalyticsConsumerActions(private val analyticsService: AnalyticsService) {

    /**
     * Keys below are the property names sent with each event; renaming one changes what the
     * analytics backend receives, so they must stay stable across releases.
     */
    companion object {
        private const val AUTH_TYPE = "auth_type"
        private const val LANGUAGE = "language"
        private const val IS_OUTBOUND_CAMPAIGN_CONVERSATION =
            "isOutBoundCampaignConversation"
        private const val IS_SUCCESS = "isSuccessRequest"
        private const val CONVERSATION_ID = "conversation_id"
        /**
         * The key is "richContent", the same string the facade uses for its rich content flag, so
         * both classes report that flag under one name.
         */
        private const val IS_PROACTIVE_RICH_CONTENT = "richContent"
        private const val TRANSACTION_ID = "transaction_id"
        private const val SC_ACTION_TYPE = "action"
        private const val IMAGE_URL = "url"
        private const val ERROR = "error"
        /**
         * This key differs from ERROR ("error"); only trackStartNewConversation reports under
         * "error_message", while the image load failure uses "error".
         */
        private const val ERROR_START_CONVO = "error_message"
    }


    /**
     * Request Conversation analytics
     *
     * @param authType current auth type
     * @param language application language selected
     * @param isOutBoundCampaignConversation true if this is an outbound campaign conversation
     * @param is_proactive_rich_content true if the current campaign has RC/SC
     * @param transactionId transactionId of the request
     */
    fun trackRequestConversation(
        authType: LPAuthenticationType?,
        language: String,
        isOutBoundCampaignConversation: Boolean,
        is_proactive_rich_content: Boolean,
        transactionId: String?
    ) {
        // Nullable authType and transactionId are passed as they are, so a null value is still
        // added as a property rather than being left out.
        val event = AnalyticsEvent(
            name = EventName.ConsumerAction.REQUEST_CONVERSATION,
            EventProperty(AUTH_TYPE, authType),
            EventProperty(LANGUAGE, language),
            EventProperty(IS_OUTBOUND_CAMPAIGN_CONVERSATION, isOutBoundCampaignConversation),
            EventProperty(IS_PROACTIVE_RICH_CONTENT, is_proactive_rich_content),
            EventProperty(TRANSACTION_ID, transactionId)
        )
        // Each call builds and logs exactly one event; nothing here is batched or cached.
        analyticsService.logUserEvent(event)
    }

    /**
     * Start New conversation analytics
     *
     * @param authType current auth type
     * @param language application language selected
     * @param is_success true if request success and no error occurs
     * @param conversationId ID of the conversation
     * @param transactionId transactionId of the request
     * @param error brief description of the error
     */
    fun trackStartNewConversation(
        authType: LPAuthenticationType?,
        language: String,
        is_success: Boolean,
        conversationId: String,
        transactionId: String?,
        error: String?
    ) {
        // The error property is always included, even on success, when it is normally null;
        // consumers should key off isSuccessRequest rather than whether error is present.
        val event = AnalyticsEvent(
            name = EventName.ConsumerAction.START_NEW_CONVERSATION,
            EventProperty(AUTH_TYPE, authType),
            EventProperty(LANGUAGE, language),
            EventProperty(IS_SUCCESS, is_success),
            EventProperty(CONVERSATION_ID, conversationId),
            EventProperty(TRANSACTION_ID, transactionId),
            EventProperty(ERROR_START_CONVO, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Show Proactive message as welcome message analytics
     *
     * @param authType current auth type
     * @param language application language selected
     * @param is_proactive_rich_content true if RC/SC in this campaign
     * @param transactionId transactionId of the request
     */
    fun trackShowProactiveAsWelcomeMessage(
        authType: LPAuthenticationType?, language: String,
        is_proactive_rich_content: Boolean, transactionId: String?
    ) {
        // Carries the same rich content and transaction properties as trackRequestConversation, so
        // the two events can be joined on transaction_id.
        val event = AnalyticsEvent(
            name = EventName.ConsumerAction.SHOW_PROACTIVE_MESSAGE_IN_CONVERSATION,
            EventProperty(AUTH_TYPE, authType),
            EventProperty(LANGUAGE, language),
            EventProperty(IS_PROACTIVE_RICH_CONTENT, is_proactive_rich_content),
            EventProperty(TRANSACTION_ID, transactionId)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Click structured content analytics
     *
     * @param authType current auth type
     * @param language application language selected
     * @param is_proactive_rich_content true if RC/SC in this campaign
     * @param scActionType action type triggered
     */
    fun trackClickStructuredContent(
        authType: LPAuthenticationType?,
        language: String,
        is_proactive_rich_content: Boolean,
        scActionType: String
    ) {
        // scActionType is reported under the key "action" exactly as given; no normalization
        // happens here.
        val event = AnalyticsEvent(
            name = EventName.ConsumerAction.CLICK_STRUCTURED_CONTENT,
            EventProperty(AUTH_TYPE, authType),
            EventProperty(LANGUAGE, language),
            EventProperty(IS_PROACTIVE_RICH_CONTENT, is_proactive_rich_content),
            EventProperty(SC_ACTION_TYPE, scActionType)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * trackLoadSCImageFailed analytics
     *
     * @param authType current auth type
     * @param language application language selected
     * @param imageUrl failed image url
     * @param error brief description of the error
     */
    fun trackLoadSCImageFailed(
        authType: LPAuthenticationType?,
        language: String,
        imageUrl: String,
        error: String?
    ) {
        // The failing image URL is sent in full under "url", so any query string it carries goes
        // into the event as well.
        val event = AnalyticsEvent(
            name = EventName.ConsumerAction.LOAD_SC_IMAGE_FAILED,
            EventProperty(AUTH_TYPE, authType),
            EventProperty(LANGUAGE, language),
            EventProperty(IMAGE_URL, imageUrl),
            EventProperty(ERROR, error)
        )
        analyticsService.logUserEvent(event)
    }
}
