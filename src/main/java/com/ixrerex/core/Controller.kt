package com.ixrerex.core

import android.content.Context
import com.ixrerex.analytics.Analytics
import com.ixrerex.commons.log.Log
import com.ixrerex.core.api.calls.AuthorizationCall
import com.ixrerex.core.cdn.CDNFeatureModel
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.core.models.DataDogModel
import com.ixrerex.core.models.DeviceRiskModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.core.network.ApiCall
import com.ixrerex.core.network.BackendManager
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.core.plugins.ExtractionPlugin
import com.ixrerex.core.plugins.Plugin
import com.ixrerex.core.plugins.ScanPartPlugin
import com.ixrerex.core.scanpart.ExtractionScanPart
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import ixrerex.core.AnalyticsModel
import ixrerex.core.DocumentStore
import ixrerex.core.PluginManager
import ixrerex.core.PluginModule
import ixrerex.core.PluginRegistry
import ixrerex.core.SdkComponents
import ixrerex.datadog.DataDogTracking
import org.json.JSONObject
import java.util.Base64

/**
 * Runs one verification: authorises it with the backend, keeps the session's models, and starts
 * the scan part that a plugin builds for the credential.
 */
class Controller(components: SdkComponents, private val host: IxrerexScanPartInterface) : ApiBinding {
    val context: Context = components.getContext()
    val dataManager: DataManager = components.getDataManager()
    val backendManager = BackendManager(components)
    val pluginRegistry: PluginRegistry = PluginManager()
    /**
     * Kept so the authorisation result can start it.
     */
    private var scanPart: ScanPart<*>? = null

    fun getAuthorizationModel(): AuthorizationModel = dataManager.get(AuthorizationModel::class.java)

    /**
     * Builds the module's scan part for the credential and starts it once the backend authorised
     * the session; null when the plugin or its libraries are absent, or a scan part plugin, once
     * preloaded on the caller's thread, cannot serve the model. An extraction plugin gets an
     * ExtractionScanPart, which preloads and checks it itself once started.
     */
    fun startScanPart(module: PluginModule, credential: IxrerexIDCredential, model: ScanPartModel): ScanPart<*>? {
        // With no plugin for the module, nothing is bound or authorised.
        val plugin = pluginRegistry.getPlugin<Plugin>(module) ?: return null
        val part = if (plugin is ExtractionPlugin) ExtractionScanPart(this, credential, model, host, plugin) else {
            // Preload and the usability check run on the caller's thread, before anything is
            // bound.
            plugin.preload(this)
            if (!plugin.isUsable(this, model)) return null
            (plugin as ScanPartPlugin).getScanPart(this, credential, model, host)
        }
        // Set before authorising, so onResult finds the part to start.
        scanPart = part
        Analytics.model = dataManager.get(AnalyticsModel::class.java)
        // Binds before the call goes out, so the call's result or error comes back here.
        backendManager.bind(this)
        backendManager.authorize(credential.id)
        return part
    }

    /**
     * Only the authorisation call is bound; onResult's cast relies on that.
     */
    override val bindingClasses: Array<Class<out ApiCall<*>>> = arrayOf(AuthorizationCall::class.java)

    override fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?) {
        // AuthorizationCall parses its answer into a JSONObject.
        val json = result as JSONObject
        // "token" must be present, or getString throws JSONException; the fields after it are
        // optional.
        getAuthorizationModel().token = json.getString("token")
        getAuthorizationModel().sessionKey = Base64.getDecoder().decode(json.optString("sessionKey"))
        dataManager.get(DocumentStore::class.java).load(json.optJSONArray("documents"))
        json.optJSONObject("cdn")?.let { dataManager.get(CDNFeatureModel::class.java).fill(it) }
        // Replaces the stored device risk model rather than filling it.
        json.optJSONObject("deviceRisk")?.let { dataManager.put(DeviceRiskModel.fromString(it.toString())) }
        json.optJSONObject("datadog")?.let {
            val dataDog = dataManager.get(DataDogModel::class.java)
            dataDog.fillFromJson(it)
            // Tracking starts only once the model holds the session's settings.
            DataDogTracking.start(context, dataDog)
        }
        // Last, so the scan part starts with every session model already filled.
        scanPart?.start()
    }

    override fun onError(apiCallDataModel: ApiCallDataModel<*>, error: Throwable?) = onError(error, apiCallDataModel.call)

    /**
     * Logs under the failed call's class name, then hands the error to the host.
     */
    fun onError(error: Throwable?, call: Class<*>) {
        Log.e("${call.simpleName} failed", error)
        host.onError(error)
    }
}
