package com.evdedex.infra.analytics.events

import android.content.Context

import com.evdedex.infra.PushType
import com.evdedex.infra.PushUnregisterType
import com.evdedex.infra.analytics.AnalyticsEvent
import com.evdedex.infra.analytics.AnalyticsService
import com.evdedex.infra.analytics.EventName
import com.evdedex.infra.analytics.EventProperty
import com.evdedex.infra.analytics.LPAPIVersion
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.log.LogLevel

/**
 * Analytics facade events
 */
open class LPAnalyticsFacade(private val analyticsService: AnalyticsService) {

    /**
     * Property keys shared by all facade events; AUTH_TYPE and API_VERSION match the keys in
     * LPAnalyticsConsumerActions where the same names appear.
     */
    companion object {
        private const val API_VERSION = "api_version"
        private const val STARTUP_TIME = "startup_time"
        private const val AUTH_TYPE = "auth_type"
        private const val HAS_CAMPAIGN_INFO = "has_campaign_info"
        private const val PUSH_PLATFORM = "push_platform"
        private const val HAS_NOTIFICATION_TOKEN = "has_notification_token"
        private const val HAS_CALLBACK = "is_callback_listener"
        private const val HAS_APP_ID = "has_app_id"
        private const val EXECUTION_TIME = "execution_time"
        private const val HAS_FIRST_NAME = "has_first_name"
        private const val HAS_LAST_NAME = "has_last_name"
        private const val HAS_PHONE_NUMBER = "has_phone_number"
        private const val IS_OUTBOUND_CAMPAIGN_PUSH = "is_outbound_campaign_push"
        private const val BACKEND_SERVICE = "backend_service"
        private const val SHOW_NOTIFICATION = "show_notification"
        private const val IS_PROACTIVE_RICH_CONTENT = "richContent"
        private const val DATA_MASKING = "data_masking"
        private const val LP_SDK_VERSION = "lp_sdk_version"
        private const val FORCE_LOGOUT = "force_logout"
        private const val PUSH_UNREGISTER_TYPE = "push_unregister_type"
        private const val LOG_LEVEL = "log_level"
        private const val DEBUGGABLE = "debuggable"
        /**
         * Named Error rather than ERROR, but it holds the same "error" key used by the consumer
         * actions class.
         */
        private const val Error = "error"
    }

    /**
     * Init analytics
     *
     * @param version the API version
     * @param startUpTime app startup time
     * @param error brief description of the error
     */
    fun trackInit(version: LPAPIVersion, startUpTime: Long, error: String?) {
        // Only version.value is sent, not the LPAPIVersion object itself.
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.INITIALIZE,
            EventProperty(API_VERSION, version.value),
            EventProperty(STARTUP_TIME, startUpTime),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Show conversation analytics
     *
     * @param version the API version
     * @param authType current authentication type
     * @param hasCampaignInfo returns true if CampaignInfo object was provided
     * @param isUsingFragment returns true if LP used in a fragment
     * @param error brief description of the error
     */
    fun trackDisplayConversation(
        version: LPAPIVersion,
        authType: LPAuthenticationType?,
        hasCampaignInfo: Boolean,
        isUsingFragment: Boolean,
        error: String?
    ) {
        // One method feeds two event names: a fragment-hosted conversation logs the host-control
        // event, otherwise the LP-control event.
        val eventName = when (isUsingFragment) {
            true -> EventName.EvdeDex.SHOW_CONVERSATION_HOST_CONTROL
            false -> EventName.EvdeDex.SHOW_CONVERSATION_LP_CONTROL
        }
        val event = AnalyticsEvent(
            name = eventName,
            EventProperty(API_VERSION, version.value),
            EventProperty(AUTH_TYPE, authType),
            EventProperty(HAS_CAMPAIGN_INFO, hasCampaignInfo),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Register LP pusher analytics
     *
     * @param version the API version
     * @param brandId the brandId configured in App
     * @param pushType the push type whose platform is reported
     * @param authType current authentication type
     * @param isPushTokenProvided returns true if the user provide push token
     * @param error brief description of the error
     */
    fun trackRegisterLPPusher(
        version: LPAPIVersion,
        brandId: String?,
        pushType: PushType,
        authType: LPAuthenticationType?, isPushTokenProvided: Boolean, error: String?
    ) {
        // Brand id is set on the service before the event is logged, so this event is attributed
        // to the brand passed in; the same set-then-log order is kept in every brand-aware method
        // below.
        analyticsService.setBrandId(brandId)
        // Only the platform of the push type is reported, not the PushType itself.
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.REGISTER_PUSHER,
            EventProperty(API_VERSION, version.value),
            EventProperty(AUTH_TYPE, authType),
            EventProperty(PUSH_PLATFORM, pushType.platform),
            EventProperty(HAS_NOTIFICATION_TOKEN, isPushTokenProvided),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Get unread messages count analytics
     *
     * @param version the API version
     * @param brandId the brandId configured in App
     * @param authType current authentication type
     * @param hasAppId returns true if app id exist
     * @param callBackAvailable returns true if callback listener exist
     * @param error brief description of the error
     */
    fun trackGetUnreadMessageCount(
        version: LPAPIVersion, brandId: String?, hasAppId: Boolean,
        authType: LPAuthenticationType?, callBackAvailable: Boolean, error: String?
    ) {
        // A null brandId is passed straight to setBrandId; this class does not check it.
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.GET_UNREAD_MESSAGES_COUNT,
            EventProperty(API_VERSION, version.value),
            EventProperty(AUTH_TYPE, authType),
            EventProperty(HAS_CALLBACK, callBackAvailable),
            EventProperty(HAS_APP_ID, hasAppId),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Reconnect analytics
     *
     * @param version the API version
     * @param brandId the brandId configured in App
     * @param authType current authentication type
     * @param error brief description of the error
     */
    fun trackReconnect(
        version: LPAPIVersion,
        brandId: String?,
        authType: LPAuthenticationType?,
        error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.RECONNECT,
            EventProperty(API_VERSION, version.value),
            EventProperty(AUTH_TYPE, authType),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Logout analytics
     *
     * @param version the API version
     * @param brandId the brandId configured in App
     * @param executionTime time that logout took
     * @param hasAppId returns true if app id exist
     * @param forceLogOut  the logout flag that forced by the user
     * @param type the relevant push type for un-registration
     * @param error brief description of the error
     */
    fun trackLogout(
        version: LPAPIVersion, brandId: String?, executionTime: Long,
        hasAppId: Boolean, forceLogOut: Boolean, type: PushUnregisterType?, error: String?
    ) {
        // Brand id is set first so the logout event is tagged with the brand being logged out.
        analyticsService.setBrandId(brandId)
        // Unlike most events here, this one builds its properties in a list so optional ones can
        // be left out entirely instead of being sent as null.
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.LOGOUT,
            *mutableListOf<EventProperty<Any>>().apply {
                add(EventProperty(API_VERSION, version.value))
                add(EventProperty(EXECUTION_TIME, executionTime))
                add(EventProperty(HAS_APP_ID, hasAppId))
                add(EventProperty(FORCE_LOGOUT, forceLogOut))

                // The unregister type is added only when its name is non-empty; a null type leaves
                // the key out. Example: type = null gives four properties, and a non-null type
                // gives five.
                if (type?.name.isNullOrEmpty().not())
                    add(EventProperty(PUSH_UNREGISTER_TYPE, type?.name))

                // An error that is null or "" is left out, so a successful logout event has no
                // error key at all.
                if (error.isNullOrEmpty().not())
                    add(EventProperty(Error, error))
            }.toTypedArray()
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Handle push message analytics
     *
     * @param version the API version
     * @param appContext the application context of the app
     * @param brandId the brandId configured in App
     * @param showNotification returns true if there is a need to show push notification
     * @param isOutboundCampaignPush returns true if this push is an campaign related
     * @param backendService returns the backend service that triggered the push
     * @param error brief description of the error
     * @param isProactiveRichContent true if the notification includes RC/SC
     */
    fun trackHandlePushMessage(
        version: LPAPIVersion,
        appContext: Context?,
        brandId: String?,
        showNotification: Boolean,
        isOutboundCampaignPush: Boolean,
        backendService: String?,
        error: String?,
        isProactiveRichContent: Boolean
    ) {
        // Both brand id and app context are set before logging; the service state they set is in
        // place before logUserEvent runs.
        analyticsService.setBrandId(brandId)
        analyticsService.setAppContext(appContext)
        // Properties are collected in a list so that backend_service and error are sent only when
        // they are non-empty.
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.HANDLE_PUSH,
            *mutableListOf<EventProperty<Any>>().apply {
                add(EventProperty(IS_OUTBOUND_CAMPAIGN_PUSH, isOutboundCampaignPush))
                add(EventProperty(API_VERSION, version.value))
                add(EventProperty(SHOW_NOTIFICATION, showNotification))
                add(EventProperty(IS_PROACTIVE_RICH_CONTENT, isProactiveRichContent))

                // An empty backendService is treated the same as null and leaves the key out.
                if (backendService.isNullOrEmpty().not())
                    add(EventProperty(BACKEND_SERVICE, backendService))

                // With no error and no backend service this event carries exactly four properties.
                if (error.isNullOrEmpty().not())
                    add(EventProperty(Error, error))
            }.toTypedArray()
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Hide conversation analytics
     *
     * @param version the API version
     * @param authType current authentication type
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackHideConversation(
        version: LPAPIVersion, authType: LPAuthenticationType?, brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.HIDE_CONVERSATION,
            EventProperty(API_VERSION, version.value),
            EventProperty(AUTH_TYPE, authType),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Update token in background analytics
     *
     * @param authType current authentication type
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackUpdateTokenInBackground(
        authType: LPAuthenticationType?, brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.UPDATE_TOKEN_IN_BACKGROUND,
            EventProperty(AUTH_TYPE, authType),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Set/remove callback analytics
     *
     * @param brandId the brandId configured in App
     * @param isListenerAvailable returns true if callback listener available
     * @param error brief description of the error
     * @param isSetCallback true if the callback was set and false if it was removed
     */
    open fun trackSetCallback(
        brandId: String?,
        isListenerAvailable: Boolean,
        error: String?,
        isSetCallback: Boolean
    ) {
        analyticsService.setBrandId(brandId)
        // The flag picks the event name: set logs SET_CALLBACK with the listener flag, while
        // remove logs REMOVE_CALLBACK with only the error.
        when (isSetCallback) {
            true -> {
                val eventSetCallback = AnalyticsEvent(
                    name = EventName.EvdeDex.SET_CALLBACK,
                    EventProperty(HAS_CALLBACK, isListenerAvailable),
                    EventProperty(Error, error)
                )

                analyticsService.logUserEvent(eventSetCallback)
            }
            false -> {
                val eventRemoveCallback = AnalyticsEvent(
                    name = EventName.EvdeDex.REMOVE_CALLBACK,
                    EventProperty(Error, error)
                )

                analyticsService.logUserEvent(eventRemoveCallback)
            }
        }
    }

    /**
     * Set user profile analytics
     *
     * @param version the API version
     * @param brandId the brandId configured in App
     * @param hasAppId returns true if app id exist
     * @param hasFirstName returns true if first name exist
     * @param hasLastName returns true if last name exist
     * @param hasPhoneNumber return true if phone exist
     * @param error brief description of the error
     */
    open fun trackSetUserProfile(
        version: LPAPIVersion,
        brandId: String?,
        hasAppId: Boolean,
        hasFirstName: Boolean,
        hasLastName: Boolean,
        hasPhoneNumber: Boolean,
        error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.SET_USER_PROFILE,
            EventProperty(API_VERSION, version.value),
            EventProperty(HAS_APP_ID, hasAppId),
            EventProperty(HAS_FIRST_NAME, hasFirstName),
            EventProperty(HAS_LAST_NAME, hasLastName),
            EventProperty(HAS_PHONE_NUMBER, hasPhoneNumber),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Check active conversation analytics
     *
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackCheckActiveConversation(
        brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.CHECK_ACTIVE_CONVERSATION,
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Check conversation is marked as urgent analytics
     *
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackCheckConversationIsMarkedAsUrgent(
        brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.CHECK_CONVERSATION_MARKED_URGENT,
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Check agent ID analytics
     *
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackCheckAgentID(
        brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.CHECK_AGENT_ID,
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Mark conversation as urgent/normal analytics
     *
     * @param isUrgent return true if the selected action was urgent and false in case of normal
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackMarkConversation(
        isUrgent: Boolean,
        brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        // The urgent and normal cases use separate event names rather than one event with a flag
        // property; the properties are identical.
        when (isUrgent) {
            true -> {
                val event = AnalyticsEvent(
                    name = EventName.EvdeDex.MARK_CONVERSATION_URGENT,
                    EventProperty(Error, error)
                )
                analyticsService.logUserEvent(event)
            }
            false -> {
                val event = AnalyticsEvent(
                    name = EventName.EvdeDex.MARK_CONVERSATION_NORMAL,
                    EventProperty(Error, error)
                )
                analyticsService.logUserEvent(event)
            }
        }
    }

    /**
     * Resolve conversation analytics
     *
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackResolveConversation(
        brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.RESOLVE_CONVERSATION,
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Clear history analytics
     *
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackClearHistory(
        brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.CLEAR_HISTORY,
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * Shutdown analytics
     *
     * @param version the API version
     * @param startUpTime app startup time
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackShutdown(
        version: LPAPIVersion, startUpTime: Long, brandId: String?,
        error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.SHUTDOWN,
            EventProperty(API_VERSION, version.value),
            EventProperty(STARTUP_TIME, startUpTime),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * SetImageServicePendingIntent analytics
     *
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackSetImageServicePendingIntent(
        brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.SET_IMAGE_SERVICE_PENDING_INTENT,
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * SetImageServiceUploadNotificationBuilder analytics
     *
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackSetImageServiceUploadNotificationBuilder(
        brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.SET_IMAGE_SERVICE_UPLOPAD_NOTIFICATION_BUILDER,
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * SetImageServiceDownloadNotificationBuilder analytics
     *
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackSetImageServiceDownloadNotificationBuilder(
        brandId: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.SET_IMAGE_SERVICE_DOWNLOAD_NOTIFICATION_BUILDER,
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * SetPushNotificationTapped analytics
     *
     * @param version the API version
     * @param brandId the brandId configured in App
     * @param isOutboundCampaignPush returns true if this push is an campaign related
     * @param backendService returns the backend service that triggered the push
     * @param error brief description of the error
     */
    open fun trackSetPushNotificationTapped(
        version: LPAPIVersion, brandId: String?,
        isOutboundCampaignPush: Boolean, backendService: String?, error: String?
    ) {
        analyticsService.setBrandId(brandId)
        // Uses the same optional-property pattern as trackHandlePushMessage: backend_service and
        // error appear only when they are non-empty.
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.SET_PUSH_NOTIFICATIOM_TAPPED,
            *mutableListOf<EventProperty<Any>>().apply {
                add(EventProperty(IS_OUTBOUND_CAMPAIGN_PUSH, isOutboundCampaignPush))
                add(EventProperty(API_VERSION, version.value))

                if (backendService.isNullOrEmpty().not())
                    add(EventProperty(BACKEND_SERVICE, backendService))

                if (error.isNullOrEmpty().not())
                    add(EventProperty(Error, error))
            }.toTypedArray()
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * SetLogLevel analytics
     *
     * @param brandId the brandId configured in App
     * @param logLevel the current/set log level
     * @param isLogDump true if it's log level dump and false for setter log level
     */
    open fun trackSetLogLevel(brandId: String?, logLevel: LogLevel?, isLogDump: Boolean) {
        analyticsService.setBrandId(brandId)
        // The same method reports reading the log level (GET_LOG_LEVEL) or setting it
        // (SET_LOG_LEVEL), depending on isLogDump.
        when (isLogDump) {
            true -> {
                // Only the level's apiName is sent; a null logLevel yields a null property value
                // rather than leaving the key out.
                val event = AnalyticsEvent(
                    name = EventName.EvdeDex.GET_LOG_LEVEL,
                    EventProperty(LOG_LEVEL, logLevel?.apiName)
                )
                analyticsService.logUserEvent(event)
            }
            false -> {
                val event = AnalyticsEvent(
                    name = EventName.EvdeDex.SET_LOG_LEVEL,
                    EventProperty(LOG_LEVEL, logLevel?.apiName)
                )
                analyticsService.logUserEvent(event)
            }
        }
    }

    /**
     * SetIsPusherRegistered analytics
     *
     * @param authType current authentication type
     * @param hasDeviceToken  return true if the user has device token for the push
     * @param brandId the brandId configured in App
     * @param error brief description of the error
     */
    open fun trackIsPusherRegistered(
        authType: LPAuthenticationType?, hasDeviceToken: Boolean, brandId: String?,
        error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.IS_PUSHER_REGISTERED,
            EventProperty(AUTH_TYPE, authType),
            EventProperty(HAS_NOTIFICATION_TOKEN, hasDeviceToken),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * SetUnRegisterPusher analytics
     *
     * @param version the API version
     * @param brandId the brandId configured in App
     * @param hasAppId returns true if app id exist
     * @param error brief description of the error
     */
    open fun trackUnRegisterPusher(
        version: LPAPIVersion,
        brandId: String?,
        hasAppId: Boolean,
        error: String?
    ) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.UNREGISTER_PUSHER,
            EventProperty(API_VERSION, version.value),
            EventProperty(HAS_APP_ID, hasAppId),
            EventProperty(Error, error)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * trackIsDebuggable analytics
     *
     * @param brandId the brandId configured in App
     * @param isDebuggable true if it's debug mode
     */
    open fun trackIsDebuggable(brandId: String?, isDebuggable: Boolean) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.IS_DEBUGGABLE,
            EventProperty(DEBUGGABLE, isDebuggable)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * trackSetDataMasking analytics
     *
     * @param brandId the brandId configured in App
     * @param dataMasking data masking enabled = true or disabled = false
     */
    open fun trackSetDataMasking(brandId: String?, dataMasking: Boolean) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.SET_DATA_MASKING,
            EventProperty(DATA_MASKING, dataMasking)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * trackGetLogSnapshot analytics
     *
     * @param brandId the brandId configured in App
     * @param logLevel get the log level object.
     */
    open fun trackGetLogSnapshot(brandId: String?, logLevel: LogLevel?) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.GET_LOG_SNAPSHOT,
            EventProperty(LOG_LEVEL, logLevel?.apiName)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * trackGetLogSnapshotString analytics
     *
     * @param brandId the brandId configured in App
     * @param logLevel get the log level object.
     */
    open fun trackGetLogSnapshotString(brandId: String?, logLevel: LogLevel?) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.GET_LOG_SNAPSHOT_STRING,
            EventProperty(LOG_LEVEL, logLevel?.apiName)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * trackGetLogSnapshotBlock analytics
     *
     * @param brandId the brandId configured in App
     * @param logLevel get the log level object.
     */
    open fun trackGetLogSnapshotBlock(brandId: String?, logLevel: LogLevel?) {
        analyticsService.setBrandId(brandId)
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.GET_LOG_SNAPSHOT_BLOCK,
            EventProperty(LOG_LEVEL, logLevel?.apiName)
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * trackLoggingClearHistory analytics
     *
     * @param brandId the brandId configured in App
     */
    open fun trackLoggingClearHistory(brandId: String?) {
        analyticsService.setBrandId(brandId)
        // This event has no properties; only the name and the brand set on the service are
        // recorded.
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.LOGGING_CLEAR_HISTORY
        )
        analyticsService.logUserEvent(event)
    }

    /**
     * trackGetSDKVersion analytics
     *
     * @param brandId the brandId configured in App
     * @param sdkVersion the current SDK version set.
     */
    open fun trackGetSDKVersion(brandId: String?, sdkVersion: String?) {
        analyticsService.setBrandId(brandId)
        // The version string is sent as given under "lp_sdk_version"; a null value is still added
        // as a property.
        val event = AnalyticsEvent(
            name = EventName.EvdeDex.GET_SDK_VERSION,
            EventProperty(LP_SDK_VERSION, sdkVersion)
        )
        analyticsService.logUserEvent(event)
    }
}
