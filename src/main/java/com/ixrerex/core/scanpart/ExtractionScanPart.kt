/*
 * Drives a camera scan part. start reports PREPARE and preloads the plugin on a background thread.
 * Back on the main thread it checks usability, builds the extraction client subscribed to this
 * part and configures it, creates the overlay, and reports STARTED with the client. When the
 * host's preview runs, onCameraStarted initialises the client and sizes the overlay; updates, the
 * result and errors then come back through the subscriber methods.
 */
package com.ixrerex.core.scanpart

import android.os.Handler
import android.os.Looper
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.overlay.Overlay
import com.ixrerex.core.plugins.ExtractionPlugin
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.views.IxrerexAnimationView
import kotlin.concurrent.thread

/**
 * The camera part of a verification: once the plugin's files are loaded and it is usable, its
 * extraction client ([client], STARTED) reads the frames of the camera that the host opens
 * ([onCameraStarted]). Each update goes to the overlay and to the host (EXTRACTION_UPDATE); the
 * client's result ([result]) completes the part.
 */
class ExtractionScanPart(
    controller: Controller,
    credential: IxrerexCredential,
    scanPartModel: ScanPartModel,
    scanPartInterface: IxrerexScanPartInterface,
    private val plugin: ExtractionPlugin
) : ScanPart<ScanPartModel>(controller, credential, scanPartModel, scanPartInterface),
    SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel> {

    override val scanMode = IxrerexScanMode.CAMERA
    private val mobileContext = MobileContext(controller.context)
    var client: ExtractionClient? = null
        private set
    var overlay: Overlay? = null
        private set
    var result: StaticModel? = null
        private set

    /**
     * Usability is checked only after preload returns; if the check fails the host gets onError
     * and client stays null, so onCameraStarted and cancel then do nothing.
     */
    override fun start() {
        super.start()
        sendScanStep(IxrerexScanStep.PREPARE)
        thread {
            plugin.preload(controller)
            Handler(Looper.getMainLooper()).post {
                if (!plugin.isUsable(controller, scanPartModel)) {
                    scanPartInterface.onError(IllegalStateException("${plugin.javaClass.simpleName} is not usable"))
                    return@post
                }
                client = plugin.getExtractionClient(mobileContext).also {
                    // The subscriber is set before configure, so anything the client reports while
                    // configuring reaches this part.
                    it.subscriber = this
                    it.configure(controller.dataManager, scanPartModel)
                }
                overlay = plugin.getOverlay(mobileContext)
                sendScanStep(IxrerexScanStep.STARTED, client)
            }
        }
    }

    /** The camera's preview runs: the extraction starts on its frames. */
    fun onCameraStarted(previewProperties: PreviewProperties) {
        // Returns without effect until STARTED, while no client exists.
        val client = client ?: return
        // Set before init so the client initialises with this preview.
        client.previewProperties = previewProperties
        if (client.shouldInitAsync) thread { client.init() } else client.init()
        overlay?.calculate(previewProperties.surface.toRect(), client.extractionArea)
    }

    override fun onUpdate(update: ExtractionUpdateInterface<*>) {
        overlay?.update(update)
        sendScanStep(IxrerexScanStep.EXTRACTION_UPDATE, update)
    }

    /**
     * The host's onComplete receives the scan part model, not this result; the result stays
     * readable through the result property.
     */
    override fun onResult(result: StaticModel?) {
        this.result = result
        setComplete(true)
    }

    override fun onError(error: Throwable) = scanPartInterface.onError(error)

    override fun cancel() {
        client?.cancel()
    }

    override fun getHelpAnimation(animationView: IxrerexAnimationView) {}
}
