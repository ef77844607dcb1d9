package com.evdedex.messaging.sdk.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.evdedex.infra.ConversationViewParams
import com.evdedex.api.EvdeDexCallbackImpl
import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.InitEvdeDexProperties
import com.evdedex.infra.PushType
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.messaging_ui.screen.ConversationActivity
import com.evdedex.messaging.EventsProxy
import com.evdedex.messaging.LpError
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.commands.pusher.GetIsPusherRegisteredCommand
import com.evdedex.messaging.commands.pusher.GetUnreadMessagesCountCommand
import com.evdedex.messaging.commands.pusher.RegisterPusherCommand
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionCallback
import com.evdedex.messaging.controller.ConversationController
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.sdk.MonitoringInternalInitParams

/**
 * The messaging SDK for the host app: initialisation for a brand, push registration, the host's
 * callbacks, reconnecting, the unread count and clearing history. Behind it, [conversation] is the
 * brand's conversation engine, which the conversation screen uses.
 */
object EvdeDex {
    private const val TAG = "EvdeDex"
    private const val SDK_VERSION = "5.17.0"

    /**
     * Set only after initialize succeeds. While it is null, the calls below report "Not
     * initialized".
     */
    private var messaging: Messaging? = null
    /**
     * Starts as a default. setCallback replaces it and also hands it to the current engine.
     */
    private var callback = EvdeDexCallbackImpl()

    /** The conversation engine of the brand initialised last; null before initialize. */
    @JvmStatic
    var conversation: ConversationController? = null
        private set

    /** The sign-in and the view params that the conversation screen opens with. */
    internal var authParams: LPAuthenticationParams? = null
        private set
    internal var viewParams = ConversationViewParams()
        private set

    /** Sets the SDK up for the brand (storage, monitoring when its params are given); tells the properties' callback. */
    @JvmStatic
    fun initialize(context: Context, properties: InitEvdeDexProperties) {
        val brandId = properties.brandId
        val appId = properties.appId
        val initCallBack = properties.initCallBack
        try {
            // A null or empty brand or app id fails here and goes to onInitFailed instead of being
            // thrown.
            require(!brandId.isNullOrEmpty() && !appId.isNullOrEmpty()) { "brandId and appId are required" }
            val messaging = Messaging(context)
            messaging.mEventsProxy = object : EventsProxy {
                // Task errors reach the host on the main thread. LpError errors are only logged.
                override fun onError(type: TaskType, message: String?) = Infra.instance.postOnMainThread { callback.onError(type, message) }
                override fun onError(error: LpError, message: String?) = LPLog.w(TAG, "$error: $message")
            }
            properties.monitoringInitParams?.let {
                // If monitoring fails to initialise, the whole initialize call fails before any of
                // the state below changes.
                check(MonitoringFactory.initMonitoring(MonitoringInternalInitParams(messaging.applicationContext, brandId, it.appInstallId))) { "Monitoring was not initialised" }
            }
            // A repeated initialize replaces the engine, so the old engine's listeners are cleared
            // first.
            conversation?.listeners?.clear()
            // The !! operators hold because of the require above.
            conversation = ConversationController(messaging, brandId!!, appId!!).also { it.callback = callback }
            this.messaging = messaging
            MessagingFactory.getInstance().controller = messaging
        } catch (e: Exception) {
            LPLog.w(TAG, "initialize failed", e)
            // With no init callback, a failure is only logged.
            return initCallBack?.onInitFailed(e) ?: Unit
        }
        // This is outside the try, so an exception thrown by the host's onInitSucceed reaches the
        // caller, not onInitFailed.
        initCallBack?.onInitSucceed()
    }

    @JvmStatic
    fun getSDKVersion() = SDK_VERSION

    /** The host's callbacks, called on the main thread. */
    @JvmStatic
    fun setCallback(callback: EvdeDexCallbackImpl) {
        this.callback = callback
        // An engine made later gets the callback in initialize.
        conversation?.callback = callback
    }

    /** Registers the device token with the pusher for the consumer, signing in first when needed. */
    @JvmStatic
    fun registerLPPusher(brandId: String, appId: String, deviceToken: String, pushType: PushType, authParams: LPAuthenticationParams?,
                         callback: ICallback<Void?, Exception>?) {
        // Before initialize, the callback gets an error. With a null callback, nothing happens.
        val messaging = messaging ?: return callback?.onError(IllegalStateException("Not initialized")) ?: Unit
        whenSignedIn(messaging, brandId, authParams, callback) {
            GetIsPusherRegisteredCommand(messaging, brandId, deviceToken, appId, authParams, object : ICallback<Boolean, Exception> {
                override fun onSuccess(registered: Boolean?) {
                    // A device that is already registered is not sent again. A null answer counts
                    // as not registered.
                    if (registered == true) callback?.onSuccess(null)
                    else RegisterPusherCommand(messaging, brandId, appId, deviceToken, pushType, callback).execute()
                }

                override fun onError(exception: Exception?) {
                    callback?.onError(exception)
                }
            }).execute()
        }
    }

    /** Opens the conversation screen, which connects with [authParams] and shows [params]. */
    @JvmStatic
    fun showConversation(activity: Activity, authParams: LPAuthenticationParams, params: ConversationViewParams) {
        // Kept for the screen to read when it starts. A later call overwrites them for the next
        // opening.
        this.authParams = authParams
        viewParams = params
        activity.startActivity(Intent(activity, ConversationActivity::class.java))
    }

    /** Closes the conversation screen. */
    @JvmStatic
    fun hideConversation(activity: Activity) {
        // Does nothing when no conversation screen is shown.
        ConversationActivity.shown?.get()?.finish()
    }

    /** Connects again, signing in with [authParams] (such as a new auth key). */
    @JvmStatic
    fun reconnect(authParams: LPAuthenticationParams) {
        // Does nothing before initialize.
        conversation?.connect(authParams)
    }

    /** The consumer's unread messages, signing in first when needed. */
    @JvmStatic
    fun getUnreadMessagesCount(appId: String, authParams: LPAuthenticationParams?, callback: ICallback<Int, Exception>) {
        val messaging = messaging
        val brandId = conversation?.brandId
        // Both must exist. The brand comes from the engine that initialize made.
        if (messaging == null || brandId == null) return callback.onError(IllegalStateException("Not initialized"))
        whenSignedIn(messaging, brandId, authParams, callback) { GetUnreadMessagesCountCommand(messaging, brandId, appId, callback).execute() }
    }

    /** Deletes the stored messages: true, or false while a conversation is open (or before initialize). */
    @JvmStatic
    fun clearHistory() = conversation?.clearHistory() ?: false

    /** Runs [then] once the brand has a token, connecting unless it has; a failed connection reaches [callback]. */
    private fun whenSignedIn(messaging: Messaging, brandId: String, authParams: LPAuthenticationParams?, callback: ICallback<*, Exception>?, then: Runnable) {
        // A stored token means the brand is signed in, so [then] runs at once on this thread.
        if (!messaging.mAccountsController.getToken(brandId).isNullOrEmpty()) return then.run()
        // The wait is registered before connect, so it is already in place when authentication
        // completes.
        messaging.mAccountsController.addAccount(brandId, authParams).runWhenAuthenticated(then)
        messaging.connect(brandId, authParams, object : BaseAmsAccountConnectionCallback() {
            // Nothing is needed here, because [then] runs through runWhenAuthenticated.
            override fun onTaskSuccess() {}
            override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) {
                // An error without an exception is reported as a new one naming the task and the
                // error.
                callback?.onError(exception ?: Exception("$taskType: $error"))
            }
        }, false)
    }
}
