/*
 * Plugs barcode extraction into the plugin system by returning a BarcodeExtractionClient and a
 * JVisionOverlay for the given context. Usability checks, preloading and unloading only forward to
 * the ExtractionPlugin defaults and add no barcode-specific behaviour.
 */
package com.ixrerex.core.extraction.barcode.vision

import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.overlay.JVisionOverlay
import com.ixrerex.core.overlay.Overlay
import com.ixrerex.core.plugins.ExtractionPlugin

import ixrerex.barcode_vision.BarcodeExtractionClient

internal class BarcodeVisionPlugin : ExtractionPlugin {
    override val version = "4.7.1 (10)"

    override fun getExtractionClient(mobileContext: MobileContext): ExtractionClient =
        BarcodeExtractionClient(mobileContext)

    override fun getOverlay(mobileContext: MobileContext): Overlay =
        JVisionOverlay(mobileContext).apply {
            // The flag is set inside apply, so every overlay this returns already has
            // useCenterCrop enabled before any caller sees it.
            useCenterCrop = true
        }

    override fun isUsable(controller: Controller, model: ScanPartModel): Boolean =
        super.isUsable(controller, model)

    override fun preload(controller: Controller) {
        super.preload(controller)
    }

    override fun unload() {
        super.unload()
    }

}
