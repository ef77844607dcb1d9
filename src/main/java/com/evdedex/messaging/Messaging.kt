package com.evdedex.messaging

import android.content.Context
import com.evdedex.infra.Infra
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.types.FailureReason
import com.evdedex.messaging.commands.tasks.ACCDNConnectorsTask
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionCallback
import com.evdedex.messaging.commands.tasks.ConcurrentTasks
import com.evdedex.messaging.commands.tasks.CsdsTask
import com.evdedex.messaging.commands.tasks.SignInTask
import com.evdedex.messaging.controller.AccountsController
import com.evdedex.messaging.controller.ConversationController
import com.evdedex.messaging.model.AmsUsers
import com.evdedex.messaging.model.MessagingChatMessage
import java.util.concurrent.ConcurrentHashMap

/**
 * The messaging controller: accounts, users, and the account connection (CSDS, then the
 * concurrent account tasks, then the consumer's sign-in). The conversation socket starts where the
 * connection ends. Each brand's conversation engine registers in [conversations].
 */
class Messaging(context: Context) {
    /**
     * Falls back to the given context when no application context is available.
     */
    val applicationContext: Context = context.applicationContext ?: context
    val mAccountsController = AccountsController()
    val amsUsers = AmsUsers()
    /**
     * A concurrent map, so conversation engines can register from any thread.
     */
    val conversations = ConcurrentHashMap<String, ConversationController>()
    /**
     * Logs warnings until the host sets its own proxy.
     */
    var mEventsProxy: EventsProxy = object : EventsProxy {
        override fun onError(type: TaskType, message: String?) = LPLog.w(TAG, "$type: $message")
        override fun onError(error: LpError, message: String?) = LPLog.w(TAG, "$error: $message")
    }

    init {
        Infra.instance.init(applicationContext)
    }

    /**
     * Connects the account: CSDS first, then the concurrent account tasks, then the sign-in. A CSDS
     * error (such as changed service domains) restarts once. Unless [force], a connection already under way is
     * left to finish.
     */
    fun connect(brandId: String, authParams: LPAuthenticationParams?, callback: BaseAmsAccountConnectionCallback?, force: Boolean) {
        val account = mAccountsController.addAccount(brandId, authParams)
        // The check and the set happen as one step under the account's lock, so of two callers
        // only one sees connecting as false.
        synchronized(account) {
            if (account.connecting && !force) return
            account.connecting = true
        }
        val tasks = ConcurrentTasks()
        tasks.mBrandId = brandId
        tasks.addConcurrentTask(ACCDNConnectorsTask(mAccountsController))
        val csds = CsdsTask(applicationContext, mAccountsController, brandId)
        csds.mBrandId = brandId

        val result = object : BaseAmsAccountConnectionCallback() {
            // Per call to connect, so each connection gets at most one CSDS restart.
            var restarted = false

            override fun onTaskSuccess() {
                // Cleared on success and on a final error alike, so a later connect can run. A
                // restart leaves it set.
                account.connecting = false
                callback?.onTaskSuccess()
            }

            // Forwards to the overload below with no failure reason.
            override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) = onTaskError(taskType, error, null, exception)

            override fun onTaskError(taskType: TaskType, error: LpError, reason: FailureReason?, exception: Exception?) {
                // A CSDS error from any stage restarts from CSDS.
                if (error == LpError.CSDS && !restarted) {
                    restarted = true
                    LPLog.d(TAG, "Restarting the connection: ${exception?.message}")
                    // Reruns CSDS with the same callback, so success continues through the account
                    // tasks and then the sign-in.
                    return csds.execute()
                }
                account.connecting = false
                mEventsProxy.onError(taskType, exception?.message)
                if (error == LpError.INVALID_CERTIFICATE) mEventsProxy.onError(error, exception?.message)
                callback?.onTaskError(taskType, error, reason, exception)
            }
        }
        // The chain is csds, then tasks, then signIn, then result. Every callback is wired before
        // csds.execute starts it.
        csds.setCallback(object : BaseAmsAccountConnectionCallback() {
            override fun onTaskSuccess() = tasks.execute()
            override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) = result.onTaskError(taskType, error, exception)
        })
        val signIn = SignInTask(this).apply { mBrandId = brandId; setCallback(result) }
        tasks.setCallback(object : BaseAmsAccountConnectionCallback() {
            override fun onTaskSuccess() = signIn.execute()
            override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) = result.onTaskError(taskType, error, exception)
        })
        csds.execute()
    }

    /** Uploads the consumer's file of [fileRowId] again and publishes its message [eventId]; the number of uploads started. */
    fun resendMessage(eventId: String?, dialogId: String?, fileRowId: Long, messageType: MessagingChatMessage.MessageType): Int =
        conversations.values.count { it.resendFile(eventId, fileRowId) }

    companion object {
        private const val TAG = "Messaging"
    }
}
