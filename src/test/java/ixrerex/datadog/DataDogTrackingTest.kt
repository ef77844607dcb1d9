package ixrerex.datadog

import android.app.Activity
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

@RunWith(RobolectricTestRunner::class)
class DataDogTrackingTest {
    @Test
    fun backendSettingsStartRumWithMixedViewTracking(): Unit = VerificationBackendStub(
        dataDog = JSONObject("""{"appId":"app","clientId":"client","sampleRate":100}""")
    ).use { backend ->
        System.setProperty("ixrerex.host", backend.url)
        System.setProperty("ixrerex.datadog.intake", "${backend.url}/rum")
        val started = mutableListOf<IxrerexScanStep>()
        val host = object : IxrerexScanPartInterface {
            override fun onScanStep(step: IxrerexScanStep, data: Any?) { started += step }
            override fun onComplete(result: Any?) {}
            override fun onError(error: Throwable?) {}
        }
        Ixrerex.startScanPart(RuntimeEnvironment.getApplication(), PluginModule.DIGITAL_IDENTITY, IxrerexIDCredential("c"),
            DigitalIdScanPartModel(SelectionModel(DigitalDocumentType("mdl"))), host)
        val end = System.currentTimeMillis() + 10_000
        while (started.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(Datadog.isInitialized(DataDogTracking.INSTANCE))
        val callbacks = mutableListOf<Any>()
        DataDogTracking.proxyApplication!!.forEachActivityLifecycleCallback { callbacks += it }
        assertTrue(callbacks.any { it is MixedViewTrackingStrategy })
        Robolectric.buildActivity(Activity::class.java).setup() // forwarded to the strategy without failing
        Unit
    }
}
