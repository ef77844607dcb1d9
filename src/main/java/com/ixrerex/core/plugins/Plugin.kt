package com.ixrerex.core.plugins

import com.ixrerex.core.Controller
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface

interface Plugin {
    val version: String

    /**
     * Loads what the plugin needs before its part is built (e.g. from the CDN).
     */
    fun preload(controller: Controller) {}

    /**
     * Whether the plugin can serve this scan part on this device.
     */
    fun isUsable(controller: Controller, scanPartModel: ScanPartModel): Boolean = true

    /**
     * Frees what the plugin holds; PluginManager calls it before dropping the instance.
     */
    fun unload() {}
}

interface ScanPartPlugin : Plugin {
    fun <T : ScanPartModel> getScanPart(
        controller: Controller,
        credential: IxrerexCredential,
        scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface,
    ): ScanPart<*>
}
