/*
 * Runs the digital-identity scan part under Robolectric against a local verification backend stub,
 * recording each step and error the part reports to its host. Each test starts a part with the
 * backend's URL set as a system property, then idles the main looper until the expected steps
 * arrive. The main path loads the web view content, follows the backend's approve link to get a
 * deep link and hands it to the part. Other tests cover retries after a cancel or a missing
 * outcome, outcome parsing, dropping a call in flight and the plugin's argument checks.
 */
package ixrerex.digitalidentity

import android.net.Uri
import android.os.Looper
import com.ixrerex.core.api.calls.DigitalIdentityOutcomeCall
import com.ixrerex.core.api.calls.DigitalIdentityWebContentResult
import com.ixrerex.core.api.calls.DigitalIdentityWebViewCall
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.DigitalDocumentType
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SelectionModel
import com.ixrerex.digitalidentity.DigitalIdentityPlugin
import com.ixrerex.sdk.Ixrerex
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanStep.*
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import ixrerex.core.DeviceRiskCredential
import ixrerex.core.PluginModule
import ixrerex.stub.VerificationBackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DigitalIdentityScanPartTest {
    private val backend = VerificationBackendStub()
    /**
     * Each step the part reports, with its data, in arrival order; waitFor and the order
     * assertions read it.
     */
    private val steps = mutableListOf<Pair<IxrerexScanStep, Any?>>()
    private val errors = mutableListOf<Throwable?>()
    private val host = object : IxrerexScanPartInterface {
        override fun onScanStep(step: IxrerexScanStep, data: Any?) { steps += step to data }
        override fun onComplete(result: Any?) {}
        override fun onError(error: Throwable?) { errors += error }
    }
    private val model = DigitalIdScanPartModel(SelectionModel(DigitalDocumentType("mdl")))

    @After
    fun stop() = backend.close()

    private fun start(): DigitalIdentityScanPart {
        // Must be set before startScanPart; the first test's baseUrl assertion shows the part's
        // calls then go to the stub backend.
        System.setProperty("ixrerex.host", backend.url)
        return Ixrerex.startScanPart(RuntimeEnvironment.getApplication(), PluginModule.DIGITAL_IDENTITY,
            IxrerexIDCredential("c1"), model, host) as DigitalIdentityScanPart
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each round so posted callbacks run,
     * until the step has been reported count times. It then asserts exactly count, so a timeout or
     * an extra report of the step fails.
     */
    private fun waitFor(step: IxrerexScanStep, count: Int = 1) {
        val end = System.currentTimeMillis() + 10_000
        while (steps.count { it.first == step } < count && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(count, steps.count { it.first == step })
    }

    /**
     * Takes the first href in the part's html and requests it with the decision as a query
     * parameter. Redirects are not followed, so the Location header, the deep link the part
     * consumes, can be read.
     */
    private fun decide(part: DigitalIdentityScanPart, decision: String): Uri {
        val link = Regex("href=\"([^\"]+)\"").find(part.html)!!.groupValues[1]
        val c = URL("$link?decision=$decision").openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return Uri.parse(c.getHeaderField("Location"))
    }

    @Test
    fun verifiesThroughTheWebViewAndDeepLink() {
        val part = start()
        waitFor(DIGITAL_IDENTITY_VIEW)
        val token = part.controller.getAuthorizationModel().token
        assertTrue(part.baseUrl, part.baseUrl.matches(Regex(
            "${backend.url}/v1/digital-identity/view/[-0-9a-f]+\\?jwt=$token&di-subtype=MDL&locale=en-US&darkmode=false")))
        assertTrue(part.html.contains("Verify your MDL"))
        val deepLink = decide(part, "approve")
        // A deep link is refused until thirdPartyVerificationStarted has been called.
        assertFalse("deep link outside the third-party step", part.consume(deepLink))
        part.thirdPartyVerificationStarted()
        // A link to another host is refused even once that step has begun.
        assertFalse(part.consume(Uri.parse("ixrerex://other/done")))
        assertTrue(part.consume(deepLink))
        waitFor(CAN_FINISH)
        assertEquals(listOf(PREPARE, STARTED, DIGITAL_IDENTITY_VIEW, THIRD_PARTY_VERIFICATION, PROCESSING, CAN_FINISH), steps.map { it.first })
        assertTrue(part.isComplete)
        assertEquals("SUCCESS", model.result)
    }

    @Test
    fun cancellationAndMissingOutcomeAskForRetryAndRetryFetchesFreshContent() {
        val part = start()
        waitFor(DIGITAL_IDENTITY_VIEW)
        val firstUrl = part.baseUrl
        part.thirdPartyVerificationStarted()
        assertTrue(part.consume(decide(part, "cancel")))
        waitFor(RETRY)
        val reason = steps.last().second as IxrerexRetryReason
        // A cancelled decision gives reason 2; the later checks show 1 for a missing outcome and 3
        // for a denied one.
        assertEquals(2, reason.reason)
        assertEquals("The verification was cancelled. Please try again.", reason.customMessage)

        part.retry(reason)
        waitFor(DIGITAL_IDENTITY_VIEW, 2)
        // Retry fetched new web content, so baseUrl differs from the first one.
        assertNotEquals(firstUrl, part.baseUrl)
        part.thirdPartyVerificationStarted()
        assertTrue(part.consume(Uri.parse("ixrerex://digital-identity/done"))) // no decision yet: no outcome key
        waitFor(RETRY, 2)
        assertEquals(1, (steps.last().second as IxrerexRetryReason).reason)
        assertFalse(part.isComplete)
    }

    @Test
    fun outcomeIsCaseInsensitiveAndDarkModeMayBeAbsent() {
        val part = start()
        // onResult is called directly with a call model that has no arguments, so no backend round
        // trip is involved.
        val outcome = ApiCallDataModel<Any>(DigitalIdentityOutcomeCall::class.java, mapOf())
        // A lowercase "success" still completes the part.
        part.onResult(outcome, JSONObject().put("outcome", "success"))
        assertTrue(part.isComplete)
        part.onResult(outcome, JSONObject().put("outcome", "denied"))
        assertEquals(3, (steps.last().second as IxrerexRetryReason).reason)

        part.onResult(ApiCallDataModel<Any>(DigitalIdentityWebViewCall::class.java, mapOf("DATA_JWT" to "t", "DATA_DI_SUBTYPE" to "pid")),
            DigitalIdentityWebContentResult("<p/>", "http://h/v"))
        // The subtype is upper-cased, and the absent locale and darkmode arguments leave their
        // parameters empty instead of dropping them.
        assertEquals("http://h/v?jwt=t&di-subtype=PID&locale=&darkmode=", part.baseUrl)
    }

    @Test
    fun cancelDropsTheCallInFlight() {
        val part = start()
        waitFor(DIGITAL_IDENTITY_VIEW)
        // Cleared so that only steps from the second request are counted.
        steps.clear()
        // Asked again and cancelled before the main thread can take the answer.
        part.startWebView()
        part.cancel()
        // Gives the background call time to answer. Its answer must be dropped, leaving only
        // PREPARE, no error and no scan step on the model.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(PREPARE), steps.map { it.first })
        assertTrue(errors.isEmpty())
        assertNull(model.scanStep)
    }

    @Test
    fun pluginRejectsOtherCredentialsAndModels() {
        val part = start()
        val plugin = DigitalIdentityPlugin()
        // Both a credential of another type and a plain ScanPartModel are rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { plugin.getScanPart(part.controller, DeviceRiskCredential(), model, host) }
        assertThrows(IllegalArgumentException::class.java) { plugin.getScanPart(part.controller, IxrerexIDCredential("c"), ScanPartModel(), host) }
    }
}
