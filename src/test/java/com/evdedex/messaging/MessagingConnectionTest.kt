/*
 * Drives the account connection flow of Messaging against a backend built for each test instance
 * and closed after each test. It covers full connects, a lone CSDS refresh, the ConcurrentTasks
 * combiner and the connectors task on its own. Each run sends a task's success or error through
 * one callback shape into a CompletableFuture. awaitMain drains the main looper while waiting, so
 * results posted there arrive. Assertions then read what the connection stored, through the
 * accounts controller and PreferenceManager, under the brand being tested.
 */
package com.evdedex.messaging

import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.messaging.commands.tasks.ACCDNConnectorsTask
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionCallback
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionTask
import com.evdedex.messaging.commands.tasks.ConcurrentTasks
import com.evdedex.messaging.commands.tasks.CsdsTask
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MessagingConnectionTest {
    /**
     * backend() also trusts the server certificate and installs the key store stub, so the SDK's
     * HTTPS calls and sign-in cache work under Robolectric.
     */
    private val server = backend()
    private val messaging = Messaging(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = server.close()

    /**
     * Folds both outcomes into one value so a single equality checks them. Success gives "ok", and
     * an error gives "taskType/error", for example "CSDS/CSDS" when the CSDS task fails with
     * LpError.CSDS.
     */
    private fun result(future: CompletableFuture<Any>) = object : BaseAmsAccountConnectionCallback() {
        override fun onTaskSuccess() { future.complete("ok") }
        override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) { future.complete("$taskType/$error") }
    }

    /**
     * The future completes only through the callback. If neither callback method runs within
     * awaitMain's 10 seconds, get(0, SECONDS) throws and fails the test.
     */
    private fun connect(brand: String, params: LPAuthenticationParams): Any =
        CompletableFuture<Any>().also { messaging.connect(brand, params, result(it), false) }.awaitMain()

    /**
     * Runs only the CSDS task rather than a whole connect, so a refresh can be checked apart from
     * the other connection steps; mBrandId is set on top of the constructor argument.
     */
    private fun csds(brand: String): Any =
        CompletableFuture<Any>().also { CsdsTask(RuntimeEnvironment.getApplication(), messaging.mAccountsController, brand)
            .apply { mBrandId = brand; setCallback(result(it)) }.execute() }.awaitMain()

    /**
     * The auth key is a code the backend issued for "subject", so the backend's code exchange
     * accepts it.
     */
    private fun authCode() = LPAuthenticationParams(LPAuthenticationType.AUTH).setAuthKey(server.issueAuthCode("subject"))

    @Test
    fun connectStoresServiceDomainsAndStepUpConnector() {
        server.setService("brand", "acCdnDomain", server.domain)
        server.setService("brand", "pusher", server.domain)
        server.setService("brand", "idp", server.domain)
        // Two type-2 connectors are added. The first carries the unauthenticated messaging method
        // name and the second carries "getCode". With performStepUp the stored connector must be
        // the second, so the first is not chosen for step-up.
        server.addConnector("brand", 2, JSONObject().put("jsMethodName", "lpTag.taglets.unAuthMessaging.lpUnauthFunction"))
        val stepUp = server.addConnector("brand", 2, JSONObject().put("jsMethodName", "getCode"))

        assertEquals("ok", connect("brand", authCode().apply { performStepUp = true }))
        assertEquals(server.domain, messaging.mAccountsController.getServiceUrl("brand", "pusher"))
        // The chosen connector id is kept per brand under KEY_AUTH_CONNECTOR_ID, and its value is
        // the id that addConnector returned for the "getCode" connector.
        assertEquals(stepUp, PreferenceManager.getInstance().getStringValue("KEY_AUTH_CONNECTOR_ID", "brand", null))
    }

    @Test
    fun csdsChangesIssuerConnectorAndPinning() {
        server.setService("b2", "acCdnDomain", server.domain)
        server.setService("b2", "idp", server.domain)
        server.addConnector("b2", 2, JSONObject().put("jsMethodName", "getCode"))
        // The issuer connector is displayed as "MyIdP" while the params ask for "myidp". The
        // stored id equals this connector's, so the issuer match in this run ignores case.
        val issuer = server.addConnector("b2", 1, JSONObject().put("issuerDisplayName", "MyIdP"))
        assertEquals("ok", connect("b2", authCode().apply { issuerDisplayName = "myidp" }))
        assertEquals(issuer, PreferenceManager.getInstance().getStringValue("KEY_AUTH_CONNECTOR_ID", "b2", null))

        // A new pusher value makes the next CSDS run report a CSDS error. Even so, the new value
        // is already stored, and a second CSDS run with the same data then succeeds.
        server.setService("b2", "pusher", "127.0.0.1:1")
        assertEquals("CSDS/CSDS", csds("b2"))
        assertEquals("127.0.0.1:1", messaging.mAccountsController.getServiceUrl("b2", "pusher"))
        assertEquals("ok", csds("b2"))

        val events = ArrayList<Any>()
        // Records both error callbacks in the order they arrive, so the check below also proves
        // the task type comes before the error.
        messaging.mEventsProxy = object : EventsProxy {
            override fun onError(type: TaskType, message: String?) { events.add(type) }
            override fun onError(error: LpError, message: String?) { events.add(error) }
        }
        // The backend's certificate does not match this pin, so connecting brand b3 fails with
        // INVALID_CERTIFICATE in the callback and in both proxy calls.
        val pinned = authCode().addCertificatePinningKey("A".repeat(43) + "=")
        assertEquals("INVALID_CERTIFICATE/INVALID_CERTIFICATE", connect("b3", pinned))
        assertEquals(listOf<Any>(TaskType.INVALID_CERTIFICATE, LpError.INVALID_CERTIFICATE), events)
    }

    @Test
    fun concurrentTasksReportFirstFailureAndAlwaysCertificates() {
        // Finishes synchronously inside execute(). A null error means success; otherwise it
        // reports that error under task type CSDS.
        class Task(val error: LpError?) : BaseAmsAccountConnectionTask() {
            override fun execute() = if (error == null) mCallback.onTaskSuccess() else mCallback.onTaskError(TaskType.CSDS, error, null)
            override fun getName() = "Task$error"
        }
        val reported = ArrayList<Any>()
        fun run(vararg errors: LpError?) = ConcurrentTasks().apply {
            setCallback(object : BaseAmsAccountConnectionCallback() {
                override fun onTaskSuccess() { reported.add("ok") }
                override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) { reported.add(error) }
            })
            errors.forEach { addConcurrentTask(Task(it)) }
        }.execute()
        // Two failures plus one success produce exactly one report. The sibling failure and the
        // success are not reported again.
        run(LpError.CSDS, LpError.UNKNOWN, null)
        assertEquals(1, reported.size)
        reported.clear()
        // Certificate and SDK-version failures are both reported even though there are two
        // failures; a set is used, so their order is not checked.
        run(LpError.INVALID_CERTIFICATE, LpError.INVALID_SDK_VERSION)
        assertEquals(setOf(LpError.INVALID_CERTIFICATE, LpError.INVALID_SDK_VERSION), reported.toSet())
        reported.clear()
        // When every task succeeds, the combined callback fires once with success.
        run(null, null)
        assertEquals(listOf<Any>("ok"), reported)
    }

    @Test
    fun concurrentTasksRecordSuccessesOneAtATime() {
        val inside = AtomicInteger()
        val overlapped = AtomicBoolean()
        // execute() does nothing, and success comes later from separate threads through succeed().
        // getName() doubles as a probe for whether two successes are recorded at the same time.
        class Task : BaseAmsAccountConnectionTask() {
            @Volatile var finishing = false
            lateinit var other: Thread
            override fun execute() {}
            override fun getName(): String {
                // the first task in the success callback waits until the other enters it too or waits for it
                if (finishing && inside.incrementAndGet() == 1) {
                    val end = System.currentTimeMillis() + 10_000
                    // The loop ends once the other thread has entered too (inside is 2), once it
                    // is BLOCKED on a monitor, or after 10 seconds. Only the first case sets
                    // overlapped.
                    while (inside.get() == 1 && other.state != Thread.State.BLOCKED && System.currentTimeMillis() < end) Thread.yield()
                    overlapped.set(inside.get() == 2)
                }
                return "Task"
            }
            fun succeed() { finishing = true; mCallback.onTaskSuccess() }
        }
        val reported = AtomicInteger()
        val (a, b) = Task() to Task()
        ConcurrentTasks().apply {
            setCallback(object : BaseAmsAccountConnectionCallback() {
                override fun onTaskSuccess() { reported.incrementAndGet() }
                override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) {}
            })
            addConcurrentTask(a)
            addConcurrentTask(b)
        }.execute()
        // Both tasks report success at the same time from their own threads. Each task holds the
        // other's thread so its probe can see that thread blocked.
        val threads = listOf(Thread { a.succeed() }, Thread { b.succeed() })
        a.other = threads[1]
        b.other = threads[0]
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertFalse(overlapped.get())
        // Two successes yield one report, because the combined callback fires only after both
        // tasks have succeeded.
        assertEquals(1, reported.get())
    }

    @Test
    fun malformedConnectorsAreOnlyAnError() {
        // The backend answers the connectors request at this path with a malformed body.
        server.malformed = "configuration/le-connectors/all-connectors"
        // The domain is written straight into preferences, so the connectors task finds it without
        // a CSDS run.
        PreferenceManager.getInstance().setStringValue("acCdnDomain", "b4", server.domain)
        messaging.mAccountsController.addAccount("b4", authCode().apply { performStepUp = true })
        val results = CopyOnWriteArrayList<Any>()
        val handler = CompletableFuture<Thread>()
        ACCDNConnectorsTask(messaging.mAccountsController).apply {
            mBrandId = "b4"
            setCallback(object : BaseAmsAccountConnectionCallback() {
                override fun onTaskSuccess() { results.add("ok") }
                override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) {
                    results.add("$taskType/$error")
                    // Saves the thread that delivered the error so the test can wait for that
                    // thread to leave the task.
                    handler.complete(Thread.currentThread())
                }
            })
        }.execute()
        // the response's handler has returned once its thread has left the task
        val thread = handler.awaitMain()
        // The prefix also matches nested and anonymous classes of the task. The loop has no time
        // limit, and any later callback from the same handler lands in results before the
        // assertion.
        while (thread.stackTrace.any { it.className.startsWith(ACCDNConnectorsTask::class.java.name) }) Thread.yield()
        // A malformed connectors answer gives exactly one error, with type UNKNOWN, and no
        // success.
        assertEquals(listOf<Any>("ACCDN_CONNECTORS/UNKNOWN"), results)
    }
}
