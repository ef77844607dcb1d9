package com.ixrerex.digitalidentity

import com.ixrerex.core.Controller
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.plugins.ScanPartPlugin
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface

import ixrerex.digitalidentity.DigitalIdentityScanPart

/**
 * Kept under "unused" suppression because the SDK reaches this class only by reflection, through
 * PluginModule.DIGITAL_IDENTITY.
 */
@Suppress("unused")
class DigitalIdentityPlugin : ScanPartPlugin {
    override val version: String = "4.7.1 (10)"

    override fun <T: ScanPartModel> getScanPart(
        controller: Controller,
        credential: IxrerexCredential,
        scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface,
    ): ScanPart<*> {
        // Rejects any credential other than IxrerexIDCredential with IllegalArgumentException before
        // a scan part is built.
        require(credential is IxrerexIDCredential) { "Wrong credential! Found: $credential, expected: ${IxrerexIDCredential::class.java.simpleName}" }
        // The generic bound only guarantees ScanPartModel; DigitalIdentityScanPart needs
        // DigitalIdScanPartModel, so any other model fails here.
        require(scanPartModel is DigitalIdScanPartModel) { "Wrong scan-part model! Found: $scanPartModel, expected: ${DigitalIdScanPartModel::class.java.simpleName}" }
        return DigitalIdentityScanPart(controller, credential, scanPartModel, scanPartInterface)
    }
}
