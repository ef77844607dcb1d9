package com.ixrerex.core.plugins

import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.overlay.Overlay

/**
 * A plugin that reads a document from camera frames through its extraction client and overlay.
 */
interface ExtractionPlugin : Plugin {
    fun getExtractionClient(mobileContext: MobileContext): ExtractionClient
    fun getOverlay(mobileContext: MobileContext): Overlay
    /**
     * Every device counts as usable unless a plugin overrides this.
     */
    override fun isUsable(controller: Controller, model: ScanPartModel): Boolean = true
    override fun preload(controller: Controller) {}
}
