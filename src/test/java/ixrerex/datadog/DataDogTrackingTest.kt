/*
 * Runs the SDK's Datadog setup against the local backend stub. The stub serves Datadog settings,
 * and a digital-identity scan part is started so the core reads them. A plain activity started
 * afterwards is expected to reach the stub's RUM intake as a view event. The device first gets a
 * Wi-Fi network and a full battery, the conditions the test's comment gives for sending.
 */
package ixrerex.datadog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import com.datadog.android.Datadog
import com.ixrerex.core.models.DigitalDocumentType
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.models.SelectionModel
import com.ixrerex.sdk.Ixrerex
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import ixrerex.core.PluginModule
import ixrerex.stub.VerificationBackendStub
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DataDogTrackingTest {
    @Test
    fun backendSettingsStartRumWhoseTrackedViewsReachTheIntake(): Unit = VerificationBackendStub(
        dataDog = JSONObject("""{"appId":"app","clientId":"client","sampleRate":100}""")
    ).use { backend ->
        backend.trustCertificate()
        // Sends the SDK's backend calls and the RUM uploads to the stub.
        System.setProperty("ixrerex.host", backend.url)
        System.setProperty("ixrerex.datadog.intake", backend.rumUrl)
        // The device's part: Datadog sends only on a connected network with a charged battery.
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reports the active network as Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // Sticky battery broadcast: status full, level 100 of scale 100.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
            .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val started = mutableListOf<IxrerexScanStep>()
        val host = object : IxrerexScanPartInterface {
            override fun onScanStep(step: IxrerexScanStep, data: Any?) { started += step }
            override fun onComplete(result: Any?) {}
            override fun onError(error: Throwable?) {}
        }
        // Started on the application context with an "mdl" digital-ID model; only onScanStep is
        // recorded.
        Ixrerex.startScanPart(RuntimeEnvironment.getApplication(), PluginModule.DIGITAL_IDENTITY, IxrerexIDCredential("c"),
            DigitalIdScanPartModel(SelectionModel(DigitalDocumentType("mdl"))), host)
        val end = System.currentTimeMillis() + 10_000
        // Pumps the main looper every 10 ms for up to 10 s, until the first scan step arrives.
        while (started.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // By then Datadog must be initialized under the SDK's instance name.
        assertTrue(Datadog.isInitialized(DataDogTracking.INSTANCE))
        Robolectric.buildActivity(Activity::class.java).setup() // forwarded to the strategy, which tracks it as a view
        // Uploads are matched as raw text: a view event whose name is the activity's class name.
        val viewSent = { backend.rumUploads.any { it.contains("\"type\":\"view\"") && it.contains("\"name\":\"android.app.Activity\"") } }
        // Waits up to two minutes, checking every 100 ms without pumping the main looper.
        val sent = System.currentTimeMillis() + 120_000
        while (!viewSent() && System.currentTimeMillis() < sent) Thread.sleep(100)
        // On failure the message lists every upload received.
        assertTrue(backend.rumUploads.toString(), viewSent())
    }
}
