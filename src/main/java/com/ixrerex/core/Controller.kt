package com.ixrerex.core

import android.content.Context
import com.ixrerex.analytics.Analytics
import com.ixrerex.commons.log.Log
import com.ixrerex.core.api.calls.AuthorizationCall
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.core.models.DataDogModel
import com.ixrerex.core.models.DeviceRiskModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.core.network.ApiCall
import com.ixrerex.core.network.BackendManager
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.core.plugins.ScanPartPlugin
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
    private var scanPart: ScanPart<*>? = null

    fun getAuthorizationModel(): AuthorizationModel = dataManager.get(AuthorizationModel::class.java)

    /**
     * Builds the module's scan part for the credential and starts it once the backend authorised
     * the session; null when the plugin or its libraries are absent, or the plugin, once preloaded,
     * cannot serve the model. The preload runs on the caller's thread.
     */
    fun startScanPart(module: PluginModule, credential: IxrerexIDCredential, model: ScanPartModel): ScanPart<*>? {
        val plugin = pluginRegistry.getPlugin<ScanPartPlugin>(module) ?: return null
        plugin.preload(this)
        if (!plugin.isUsable(this, model)) return null
        val part = plugin.getScanPart(this, credential, model, host)
        scanPart = part
        Analytics.model = dataManager.get(AnalyticsModel::class.java)
        backendManager.bind(this)
        backendManager.authorize(credential.id)
        return part
    }

    override val bindingClasses: Array<Class<out ApiCall<*>>> = arrayOf(AuthorizationCall::class.java)

    override fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?) {
        val json = result as JSONObject
        getAuthorizationModel().token = json.getString("token")
        getAuthorizationModel().sessionKey = Base64.getDecoder().decode(json.optString("sessionKey"))
        dataManager.get(DocumentStore::class.java).load(json.optJSONArray("documents"))
        json.optJSONObject("deviceRisk")?.let { dataManager.put(DeviceRiskModel.fromString(it.toString())) }
        json.optJSONObject("datadog")?.let {
            val dataDog = dataManager.get(DataDogModel::class.java)
            dataDog.fillFromJson(it)
            DataDogTracking.start(context, dataDog)
        }
        scanPart?.start()
    }

    override fun onError(apiCallDataModel: ApiCallDataModel<*>, error: Throwable?) = onError(error, apiCallDataModel.call)

    fun onError(error: Throwable?, call: Class<*>) {
        Log.e("${call.simpleName} failed", error)
        host.onError(error)
    }
}
