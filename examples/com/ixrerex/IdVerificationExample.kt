/*
 * Runs a digital identity scan part for an mdl document through Ixrerex.startScanPart, with the
 * SDK pointed at a local verification backend through the ixrerex.host system property. Steps
 * reported to the host object are recorded. waitFor polls for a given step while idling the main
 * looper and gives up after 10 seconds without failing. The third-party approval is simulated: the
 * first link in the part's HTML is requested with an approve decision, and the redirect's Location
 * header is handed back to the part as a deep link.
 */
package com.ixrerex

import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.ixrerex.core.interfaces.DigitalIdScanPartInterface
import com.ixrerex.core.models.DigitalDocumentType
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.models.SelectionModel
import com.ixrerex.sdk.Ixrerex
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import ixrerex.core.PluginModule
import ixrerex.stub.VerificationBackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * The host's part of a digital identity verification, against the backend stand-in: prints each
 * step the SDK reports. Run: mvn -o -B test -Dtest=IdVerificationExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class IdVerificationExample {
    private val steps = mutableListOf<IxrerexScanStep>()

    private fun waitFor(step: IxrerexScanStep) {
        val end = System.currentTimeMillis() + 10_000
        // Sleeps and then idles, so callbacks posted to the main looper are delivered between
        // checks. On timeout the method just returns, and the test goes on to its next line
        // anyway.
        while (step !in steps && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun verifyDigitalIdentity() = VerificationBackendStub().use { backend ->
        System.setProperty("ixrerex.host", backend.url)
        val host = object : IxrerexScanPartInterface {
            override fun onScanStep(step: IxrerexScanStep, data: Any?) { steps += step; println("step: $step ${data ?: ""}") }
            // The cast assumes the result is a DigitalIdScanPartModel and throws
            // ClassCastException otherwise, including when the result is null.
            override fun onComplete(result: Any?) = println("complete: ${(result as DigitalIdScanPartModel).result}")
            override fun onError(error: Throwable?) = println("error: $error")
        }
        val model = DigitalIdScanPartModel(SelectionModel(DigitalDocumentType("mdl")))
        val part = Ixrerex.startScanPart(RuntimeEnvironment.getApplication(), PluginModule.DIGITAL_IDENTITY,
            IxrerexIDCredential("credential-1"), model, host) as DigitalIdScanPartInterface
        waitFor(IxrerexScanStep.DIGITAL_IDENTITY_VIEW)
        println("web view: ${part.baseUrl}\n  ${part.html}")

        part.thirdPartyVerificationStarted()
        // the user approves at the third party, which sends the browser back to the app's deep link
        val link = Regex("href=\"([^\"]+)\"").find(part.html)!!.groupValues[1]
        val c = URL("$link?decision=approve").openConnection() as HttpURLConnection
        // Redirects are not followed, so the first response's Location header, the app's deep
        // link, can be read instead of being fetched.
        c.instanceFollowRedirects = false
        val deepLink = c.getHeaderField("Location")
        println("deep link: $deepLink consumed: ${part.consume(Uri.parse(deepLink))}")
        waitFor(IxrerexScanStep.CAN_FINISH)
    }
}
