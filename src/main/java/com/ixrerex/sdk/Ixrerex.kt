/*
 * Starts a scan part. Each call builds a new Controller with its own components, so no DataManager
 * state is shared between calls.
 */
package com.ixrerex.sdk

import android.content.Context
import android.os.Build
import com.ixrerex.core.Controller
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.network.TrustManagerInterface
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import ixrerex.core.EncryptionProvider
import ixrerex.core.PluginModule
import ixrerex.core.SdkComponents

/**
 * The SDK's start: verifies one ID credential with the scan part of one plugin, reporting to the
 * host's interface. The backend is the setting ixrerex.host (e.g. http://127.0.0.1:8080).
 */
object Ixrerex {
    fun startScanPart(
        context: Context,
        module: PluginModule,
        credential: IxrerexIDCredential,
        scanPartModel: ScanPartModel,
        scanPartInterface: IxrerexScanPartInterface
    ): ScanPart<*>? = Controller(Components(context), scanPartInterface).startScanPart(module, credential, scanPartModel)

    /**
     * Supplies the Controller's dependencies; the encryption provider and trust manager are empty
     * objects.
     */
    private class Components(private val context: Context) : SdkComponents {
        private val dataManager = DataManager()
        // Returns the application context, not the context passed in.
        override fun getContext(): Context = context.applicationContext
        override fun getDataManager() = dataManager
        override fun getEncryptionProvider() = object : EncryptionProvider {}
        // Read on every call, so a missing property fails only when a request needs the host, with
        // an IllegalStateException.
        override fun getHost(): String = System.getProperty("ixrerex.host") ?: error("setting ixrerex.host is not set")
        override fun getTrustManager() = object : TrustManagerInterface {}
        override fun getUserAgent() = "Ixrerex/4.7.1 (Android ${Build.VERSION.RELEASE})"
    }
}
