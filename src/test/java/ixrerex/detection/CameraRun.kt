/*
 * Test harness that plays the host app for one camera scan part. It points the SDK at a local
 * backend stub, starts the scan part, waits for STARTED, and records every scan step and error. It
 * then opens a file camera on a generated document image and delivers frames on a simulated clock.
 * The Robolectric main looper is pumped by hand, so posted callbacks run only inside pumpUntil or
 * feed. Closing the run shuts the stub down.
 */
package ixrerex.detection

import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.ixrerex.analytics.Analytics
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.models.DigitalDocumentType
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SelectionModel
import com.ixrerex.core.scanpart.ExtractionScanPart
import com.ixrerex.sdk.Ixrerex
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import ixrerex.core.PluginModule
import ixrerex.stub.FileCamera
import ixrerex.stub.VerificationBackendStub
import java.awt.Rectangle
import java.awt.Shape
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part around a camera scan part, from the core's start: it records each step and
 * update, opens the file camera on a drawn document and feeds its frames, one per [frameMs].
 */
class CameraRun(
    module: PluginModule,
    model: ScanPartModel = PhysicalIdScanPartModel(SelectionModel(DigitalDocumentType("id")), "ID", null),
    cdnFiles: Map<String, String> = VerificationBackendStub.STANDIN_MODELS,
    val print: Boolean = false
) : IxrerexScanPartInterface, AutoCloseable {
    /**
     * Copy-on-write list, so the test can iterate it while callbacks append to it.
     */
    val steps = java.util.concurrent.CopyOnWriteArrayList<Pair<IxrerexScanStep, Any?>>()
    val errors = mutableListOf<Throwable?>()
    private val backend = VerificationBackendStub(cdnFiles = cdnFiles)
    val part: ExtractionScanPart

    init {
        // Set before startScanPart, so the scan part talks to the stub.
        System.setProperty("ixrerex.host", backend.url)
        part = Ixrerex.startScanPart(RuntimeEnvironment.getApplication(), module, IxrerexIDCredential("credential-1"), model, this) as ExtractionScanPart
        // An error also ends the wait, so tests of a failed start can inspect errors.
        pumpUntil { steps.any { it.first == IxrerexScanStep.STARTED } || errors.isNotEmpty() }
    }

    /**
     * Throws if the scan part has no client.
     */
    val client: ExtractionClient get() = part.client!!
    /**
     * Rebuilt from steps on every read: only the EXTRACTION_UPDATE data, in arrival order.
     */
    val updates get() = steps.filter { it.first == IxrerexScanStep.EXTRACTION_UPDATE }.map { it.second as com.ixrerex.core.extraction.ExtractionUpdateInterface<*> }

    override fun onScanStep(step: IxrerexScanStep, data: Any?) {
        steps += step to data
        if (print) println("step: $step ${data ?: ""}")
    }
    override fun onComplete(result: Any?) { if (print) println("complete: ${part.result}") }
    override fun onError(error: Throwable?) { errors += error; if (print) println("error: $error") }

    /** Opens the camera on a document drawn at [card] of a 480 x 640 portrait preview. */
    fun open(card: Shape = Rectangle(70, 220, 340, 200), barcode: String? = null, format: BarcodeFormat = BarcodeFormat.PDF_417): FileCamera {
        // A temporary PNG of the drawn document, deleted when the JVM exits.
        val camera = FileCamera(FileCamera.drawDocument(File.createTempFile("document", ".png").apply { deleteOnExit() }, 480, 640, card, barcode, format))
        // Number of performance events before the restart, used to detect a new async init.
        val inits = inits()
        // Cancels any previous extraction before the new preview starts.
        client.cancel()
        part.onCameraStarted(camera.previewProperties)
        // an init on its own thread ends with its performance event, after shouldFeed turned true
        pumpUntil { client.dataExtraction && client.shouldFeed() && (!client.shouldInitAsync || inits() > inits) || updates.any { it.state == ExtractionUpdateState.fallback } }
        return camera
    }

    private fun inits() = Analytics.model.pendingEvents.count { it.type == "performance" }

    private var clockNs = 0L

    /** Feeds [count] frames, each processed to its end, while the extraction goes on. */
    fun feed(camera: FileCamera, count: Int, frameMs: Long = 100) {
        // Stops early once the extraction has ended.
        repeat(count) {
            if (!client.dataExtraction) return
            camera.deliver(client, clockNs)
            // Camera time advances by frameMs in nanoseconds: 100 ms gives 100,000,000 ns per
            // frame.
            clockNs += frameMs * 1_000_000
            pumpUntil { !client.processing }
            // Lets delayed main-thread messages due within the frame interval run before the next
            // frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs))
        }
    }

    /**
     * Pumps every 2 ms until done or for at most 10 s, and does not fail on timeout; callers make
     * their own assertions. The final idle runs whatever the last check left queued.
     */
    fun pumpUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    override fun close() = backend.close()
}
