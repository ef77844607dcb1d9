/*
 * Plugs document finding into the plugin system with a DocFinderClient and a corner overlay. It is
 * usable only when the CDN feature model lists the corner detection model and the extraction mode
 * enables docFinder. preload fetches the corner model, and also the classifier when analytics is
 * enabled. Analytics events record a missing model and models that load as bundled assets.
 */
package com.ixrerex.core.extraction.docfinder

import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.cdn.CDNFeatureModel
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.models.ExtractionModeModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.core.overlay.Overlay
import com.ixrerex.core.plugins.ExtractionPlugin
import com.ixrerex.core.provider.TimeoutProvider

import ixrerex.detection.CornerOverlay
import ixrerex.detection.DocFinderClient

internal class DocFinderPlugin : ExtractionPlugin {
    override val version = "4.7.1 (10)"

    override fun getExtractionClient(mobileContext: MobileContext): ExtractionClient =
        DocFinderClient(mobileContext)

    override fun getOverlay(mobileContext: MobileContext): Overlay =
        CornerOverlay(mobileContext)

    /**
     * The && short-circuits, so ExtractionModeModel is not read when the CDN lacks the model.
     * Every call that returns false adds another analytics event.
     */
    override fun isUsable(controller: Controller, scanPartModel: ScanPartModel): Boolean =
        (controller.dataManager
            .get<CDNFeatureModel>()
            .has(CORNER_DETECTION_MODEL) &&
            controller.dataManager
                .get<ExtractionModeModel>()
                .docFinderEnabled)
            .also { usable ->
                if (!usable)
                    Analytics.add(MobileEvents.misc("docFinderModelNotAvailable"))
            }

    override fun preload(controller: Controller) {
        super.preload(controller)

        // Only the cdn value of the settings is used, as the argument to each CDN load.
        val settings: TimeoutProvider = controller.dataManager.get<SettingsModel>()
        val cdn = controller.dataManager.get<CDNFeatureModel>()
        cdn.load(CORNER_DETECTION_MODEL, settings.cdn)
        // This check runs after load. A missing entry gives null, and == true treats that as not
        // bundled.
        if (cdn[CORNER_DETECTION_MODEL]?.isAssetFile == true)
            Analytics.add(MobileEvents.misc("docFinderInBundle"))

        // With analytics disabled, the classifier is neither loaded nor reported.
        if (controller.dataManager.get<SettingsModel>()
                .isAnalyticsEnabled
        ) {
            cdn.load(CLASSIFIER_MODEL, settings.cdn)
            if (cdn[CLASSIFIER_MODEL]?.isAssetFile == true)
                Analytics.add(MobileEvents.misc("classifierOnDeviceInBundle"))
        }
    }

    override fun unload() {
        super.unload()
    }

    companion object {
        /**
         * These keys are used both for the has and load calls and for indexing the CDN model.
         */
        internal const val CORNER_DETECTION_MODEL = "docfinderModel"
        internal const val CLASSIFIER_MODEL = "classifierOnDeviceV2"
    }
}
