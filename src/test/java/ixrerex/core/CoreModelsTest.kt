/*
 * Unit tests, run under Robolectric, for small core pieces. They cover the document store's lookup
 * by code, per-data-center keys read from system properties, and the JSON forms of meta-wrapped
 * values and of the device-risk and Datadog models. They also cover analytics event collection, a
 * LiveData that delivers each value once, and frame callbacks that turn timestamps into frame
 * rates. Analytics.model and the system properties are JVM-wide state, so what one test sets there
 * stays set for later tests in the same run.
 */
package ixrerex.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MetaInfo
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.core.models.DataDogModel
import com.ixrerex.core.models.DeviceRiskModel
import com.ixrerex.core.performance.JDisplayListener
import com.ixrerex.sdk.enums.IxrerexDataCenter
import ixrerex.dui.SingleEventLiveData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreModelsTest {

    @Test
    fun documentStoreFindsTheFirstDocumentOfACode() {
        val store = DocumentStore()
        // Two documents share code "P"; findByCode must return the first one in array order.
        store.load(JSONArray("""[{"code":"P","name":"first"},{"code":"ID"},{"code":"P","name":"second"}]"""))
        assertEquals("first", store.findByCode("P")?.name)
        assertTrue(store.containsCode("ID"))
        assertFalse(store.containsCode("DL"))
        // Loading null empties the store instead of keeping the previous documents.
        store.load(null)
        assertFalse(store.containsCode("P"))
    }

    @Test
    fun eachDataCenterHasItsOwnKey() {
        val keys = IxrerexDataCenter.values().associateWith {
            // A fresh 256-bit EC key pair per data center; only its public key is compared.
            KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public
        }
        // Each key is put in a property named "ixrerex.ale." plus the lowercase data-center name,
        // as Base64 of the key's encoded bytes.
        keys.forEach { (dc, key) -> System.setProperty("ixrerex.ale.${dc.name.lowercase()}", Base64.getEncoder().encodeToString(key.encoded)) }
        val provider = DataCenterKeyProvider()
        keys.forEach { (dc, key) -> assertEquals(key, provider.getKeyConfig(dc).publicKey) }
        // The key id for SG is the fixed string "ale-sg-1".
        assertEquals("ale-sg-1", provider.getKeyConfig(IxrerexDataCenter.SG).keyId)
    }

    @Test
    fun jsonOfValueWithMetaDeviceRiskAndDataDog() {
        // An empty MetaInfo is left out, so only "value" is written.
        assertEquals("""{"value":{"a":1}}""", ValueWithMeta(mapOf("a" to 1), MetaInfo()).toJson().toString())
        val meta = MetaInfo().apply { put("k", "v") }
        assertEquals("""{"value":"x","metainfo":{"k":"v"}}""", ValueWithMeta("x", meta).toJson().toString())

        val risk = DeviceRiskModel.fromString(DeviceRiskModel("tok", DeviceRiskModel.SdkType.SARDINE).toJson().toString())
        assertEquals("tok" to DeviceRiskModel.SdkType.SARDINE, risk.token to risk.sdkType)
        // Lowercase "sardine" does not match the enum and falls back to NONE without failing.
        assertEquals(DeviceRiskModel.SdkType.NONE, DeviceRiskModel.fromString("""{"token":"t","sdkType":"sardine"}""").sdkType)
        // A missing token throws, unlike an unknown sdk type.
        assertThrows(JSONException::class.java) { DeviceRiskModel.fromString("""{"sdkType":"SARDINE"}""") }

        val dd = DataDogModel().apply { fillFromJson(JSONObject("""{"appId":"a","clientId":"c","sampleRate":12.5}""")) }
        // sampleRate 12.5 is read as the Float 12.5f.
        assertEquals(listOf("a", "c", 12.5f), listOf(dd.appId, dd.clientId, dd.sampleRate))
        // Without a sampleRate key, the rate defaults to 100.
        assertEquals(100f, DataDogModel().apply { fillFromJson(JSONObject()) }.sampleRate)
    }

    @Test
    fun sdkTypeFromJsonReadsTheModelsSdkType() {
        val json = DeviceRiskModel("tok", DeviceRiskModel.SdkType.SARDINE).toJson()
        assertEquals(DeviceRiskModel.SdkType.SARDINE, DeviceRiskModel.SdkType.fromJson(json))
    }

    @Test
    fun analyticsKeepsTheSessionsEvents() {
        val model = AnalyticsModel()
        // Analytics.model is global; setting it sends later Analytics.add calls into this model.
        Analytics.model = model
        Analytics.add(MobileEvents.userAction("deeplink", null, "x://y"))
        assertEquals("deeplink", model.pendingEvents.single().name)
        // Once disabled, new events are dropped while the pending one stays, so the count remains
        // 1.
        model.enabled = false
        Analytics.add(MobileEvents.userAction("other", null, null))
        assertEquals(1, model.pendingEvents.size)
    }

    @Test
    fun singleEventLiveDataDeliversOnce() {
        val owner = object : LifecycleOwner {
            // Forced to RESUMED so observers are active at once.
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle() = registry
        }
        val data = SingleEventLiveData<String>()
        val seen = mutableListOf<String>()
        data.observe(owner) { seen += "a:$it" }
        data.value = "v"
        // Added after the first observer consumed "v", so it gets nothing; the value is delivered
        // only once.
        data.observe(owner) { seen += "b:$it" }
        assertEquals(listOf("a:v"), seen)
    }

    @Test
    fun frameCallbacksReportTheFrameRate() {
        val rates = mutableListOf<Pair<String, Double>>()
        val listener = object : JDisplayListener {
            override fun onFrameRate(callbackName: String, framesPerSecond: Double) { rates += callbackName to framesPerSecond }
        }
        val second = TimeUnit.SECONDS.toNanos(1)
        val worker = WorkerThreadJFrameCallback(second, listener)
        (0..30).forEach { worker.doFrame(it * second / 30) }
        assertEquals(listOf("f2" to 30.0), rates)

        rates.clear()
        val main = MainThreadJFrameCallback(second, listener)
        // Three frames over two seconds give one "f1" report of 1.0 from the main-thread callback.
        main.doFrame(0)
        main.doFrame(second / 2)
        main.doFrame(second * 2)
        assertEquals(listOf("f1" to 1.0), rates)
    }
}
