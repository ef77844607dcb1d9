/*
 * Checks the pusher commands against the backend: the registration check, unread count, read
 * acknowledgement and badge clear. The pusher domain for "brand" is written to preferences, and
 * consumer c1 has device "device" registered for "app", with 2 unread in conv1 and 1 in conv2.
 * Each test instance clears PusherHelper's cache at creation, and tearDown clears the active
 * consumer. Commands complete a future through an ICallback, and awaitMain drains the main looper
 * until it is done. Some commands run with an active consumer pinned to the server's key, and
 * others with a signed-in account and the brand in the foreground.
 */
package com.evdedex.messaging.commands.pusher

import android.content.Context
import android.os.Looper
import com.evdedex.infra.ForegroundService
import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.infra.model.Consumer
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.awaitMain
import com.evdedex.messaging.backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class PusherCommandsTest {
    private val server = backend()
    private val messaging = Messaging(RuntimeEnvironment.getApplication())

    init {
        PreferenceManager.getInstance().setStringValue("pusher", "brand", server.domain)
        server.register("brand", "c1", "app", "device")
        server.addUnread("brand", "c1", "conv1", 2)
        server.addUnread("brand", "c1", "conv2", 1)
        // PusherHelper keeps state across tests, such as the count reused until cleanup below, so
        // each test starts with it cleared.
        PusherHelper.cleanup()
    }

    @After
    fun tearDown() {
        Infra.instance.consumerManager.activeConsumer = null
        server.close()
    }

    /**
     * Completes with the value on success or with the exception's message on error. An error
     * without an exception gives null.
     */
    private fun <T> call(command: (ICallback<T, Exception>) -> Unit): Any? {
        val future = CompletableFuture<Any?>()
        command(object : ICallback<T, Exception> {
            override fun onSuccess(value: T) { future.complete(value) }
            override fun onError(exception: Exception?) { future.complete(exception?.message) }
        })
        return future.awaitMain()
    }

    private fun signInActiveConsumer() {
        // The consumer carries the server's pin and token "token", so requests made on its behalf
        // reach the pinned backend.
        Infra.instance.consumerManager.activeConsumer = Consumer(LPAuthenticationParams().addCertificatePinningKey(server.pin), "brand", "c1", null, "token")
    }

    private fun signInAccount() {
        // Gives the account a token and ties c1 to the brand; the badge clear below runs only with
        // this in place.
        messaging.mAccountsController.addAccount("brand", null).token = "token"
        messaging.amsUsers.setConsumerId("brand", "c1")
    }

    private fun isRegistered(token: String, appId: String = "app") =
        call<Boolean> { GetIsPusherRegisteredCommand(messaging, "brand", token, appId, null, it).execute() }

    @Test
    fun commandsAnswerFromThePusher() {
        signInActiveConsumer()
        assertEquals(true, isRegistered("device"))
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceManager.FILE_NAME, Context.MODE_PRIVATE)
        // A positive answer is also persisted under "brand:IS_PUSHER_REGISTERED_PREFERENCE_KEY" in
        // the SDK's preference file.
        assertTrue(prefs.getBoolean("brand:IS_PUSHER_REGISTERED_PREFERENCE_KEY", false))
        // The count is the sum over conversations: 2 in conv1 plus 1 in conv2 gives 3.
        assertEquals(3, call<Int> { GetUnreadMessagesCountCommand(messaging, "brand", "app", it).execute() })
        assertEquals("{}", call<String?> { SendReadAcknowledgementCommand(messaging, "brand", "conv1", it).execute() })

        signInAccount()
        ForegroundService.getInstance().setBrandForeground("brand", true)
        // conv1 was acknowledged just above, so the clear returns only conv2.
        assertEquals(listOf("conv2"), call<List<String>> { ClearUnreadMessagesCountCommand(messaging, "brand", it).execute() })

        // until cleanup: the count is reused, the acknowledgement and the badge clear are not sent again
        val requests = server.requestCount.get()
        assertEquals(3, call<Int> { GetUnreadMessagesCountCommand(messaging, "brand", "app", it).execute() })
        SendReadAcknowledgementCommand(messaging, "brand", "conv1", null).execute()
        ClearUnreadMessagesCountCommand(messaging, "brand", null).execute()
        Thread.sleep(200)
        // The 200 ms sleep gives the repeat sends time to go out. An unchanged request count shows
        // they were answered from the cached state.
        assertEquals(requests, server.requestCount.get())
        PusherHelper.cleanup()
        // After cleanup the count is fetched again and reads 1, because conv1's 2 were
        // acknowledged and only conv2's 1 remains.
        assertEquals(1, call<Int> { GetUnreadMessagesCountCommand(messaging, "brand", "app", it).execute() })
    }

    @Test
    fun errorsAndNegativeAnswers() {
        // An empty appId fails before any request, with this exact message, even with no active
        // consumer.
        assertEquals("Unable to make request. Error: Missing appID", isRegistered("device", appId = ""))
        signInActiveConsumer()
        assertEquals(false, isRegistered("other-device"))
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceManager.FILE_NAME, Context.MODE_PRIVATE)
        // The default of true means this passes only if false was actually stored, not just left
        // unset.
        assertFalse(prefs.getBoolean("brand:IS_PUSHER_REGISTERED_PREFERENCE_KEY", true))

        ForegroundService.getInstance().setBrandForeground("brand", true)
        // With no signed-in account there is no token, so the clear fails with this message.
        assertEquals("Authorization failed. Token is missing", call<List<String>> { ClearUnreadMessagesCountCommand(messaging, "brand", it).execute() })

        // nothing unread: the pusher answers with an empty body, and the caller hears nothing
        PusherHelper.cleanup()
        signInAccount()
        call<String?> { SendReadAcknowledgementCommand(messaging, "brand", "conv1", it).execute() }
        call<String?> { SendReadAcknowledgementCommand(messaging, "brand", "conv2", it).execute() }
        val answered = CompletableFuture<Any?>()
        val requests = server.requestCount.get()
        ClearUnreadMessagesCountCommand(messaging, "brand", object : ICallback<List<String>, Exception> {
            override fun onSuccess(value: List<String>?) { answered.complete(value) }
            override fun onError(exception: Exception?) { answered.complete(exception) }
        }).execute()
        // Waits without a time limit until the clear request reaches the backend, then allows 300
        // ms for a callback that should not come.
        while (server.requestCount.get() == requests) Thread.sleep(5)
        Thread.sleep(300)
        assertFalse(answered.isDone)
    }

    @Test
    fun missingAppIdIsReportedOnce() {
        val errors = AtomicInteger()
        GetIsPusherRegisteredCommand(messaging, "brand", "device", "", null, object : ICallback<Boolean, Exception> {
            override fun onSuccess(value: Boolean) {}
            override fun onError(exception: Exception?) { errors.incrementAndGet() }
        }).execute()
        shadowOf(Looper.getMainLooper()).idle()
        // Draining the main looper completes any posted callbacks, and the empty appId is still
        // reported exactly once.
        assertEquals(1, errors.get())
    }

    @Test
    fun malformedRegistrationAnswerIsAnError() {
        signInActiveConsumer()
        server.malformed = "device/isRegistered"
        // A String result means onError ran with a message, because success would deliver a
        // Boolean.
        assertTrue(isRegistered("device") is String)
    }
}
