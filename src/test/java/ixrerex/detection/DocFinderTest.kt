package ixrerex.detection

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import com.ixrerex.analytics.Analytics
import com.ixrerex.core.cdn.CDNFeatureModel
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.extraction.docfinder.DocFinderPlugin
import com.ixrerex.core.models.ExtractionModeModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import ixrerex.core.PluginModule
import ixrerex.stub.VerificationBackendStub.Companion.STANDIN_MODELS
import java.awt.Polygon
import java.awt.Rectangle
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocFinderTest {
    /**
     * Events in the shared analytics model with this name, from everything that ran so far.
     */
    private fun events(name: String) = Analytics.model.pendingEvents.filter { it.name == name }
    /**
     * The run's update states in arrival order.
     */
    private fun CameraRun.states() = updates.map { it.state }

    @Test
    fun preloadsEncryptedModelsAndIsUsableOnlyWithCornerModelAndEnabled() {
        CameraRun(PluginModule.DOC_FINDER).use { run ->
            val dm = run.part.controller.dataManager
            val cdn = dm.get<CDNFeatureModel>()
            // After start, both the corner model and the classifier are held in the CDN feature
            // model.
            assertTrue(cdn.has("docfinderModel") && cdn.has("classifierOnDeviceV2"))
            assertTrue(run.open().let { run.client.shouldFeed() })
            // analytics off: only the corner model is fetched
            cdn.clean("classifierOnDeviceV2")
            dm.get<SettingsModel>().isAnalyticsEnabled = false
            DocFinderPlugin().preload(run.part.controller)
            // With analytics off, preload does not fetch the classifier again.
            assertFalse(cdn.has("classifierOnDeviceV2"))
            dm.get<ExtractionModeModel>().docFinderEnabled = false
            // With docFinderEnabled false the plugin is unusable, although the corner model is
            // present.
            assertFalse(DocFinderPlugin().isUsable(run.part.controller, run.part.scanPartModel))
        }
        CameraRun(PluginModule.DOC_FINDER, cdnFiles = STANDIN_MODELS - "docfinderModel").use { run ->
            assertEquals(1, run.errors.size)
            assertEquals(1, events("docFinderModelNotAvailable").size)
        }
    }

    @Test
    fun takesTheShotOnlyAfterCornersHeldStillForTheHoldTime() = CameraRun(PluginModule.DOC_FINDER).use { run ->
        val camera = run.open()
        run.feed(camera, 16) // 1.5 s of valid corners needs the first stable frame + 15 more
        // At 100 ms per frame, 16 frames are not past the hold time: hold-still hints appear, but
        // no shot.
        assertFalse(ExtractionUpdateState.shotTaken in run.states())
        assertTrue(ExtractionUpdateState.holdStill in run.states())
        // Three more frames pass the hold time; the last three updates are corners, the shot and
        // the saved image.
        run.feed(camera, 3)
        val states = run.states()
        assertEquals(listOf(DocFinderUpdateState.corners, ExtractionUpdateState.shotTaken, ExtractionUpdateState.saveImage), states.takeLast(3))
        assertTrue(run.part.isComplete)
        val image = run.updates.last().data as Bitmap
        // Expected crop width is 341 plus 12 percent of it (341 + 40 = 381), allowing 3 pixels
        // either way.
        assertEquals(341 + (0.12f * 341).toInt(), image.width, 3)
        val classification = events("classifierOnDeviceV2").single().metaInfo!!
        // The type metadata reads "type;score;flag": one of three document types, a score of the
        // form 0.x, and true or false.
        assertTrue((classification["type"] as String).matches(Regex("(ID_CARD|PASSPORT|DRIVING_LICENCE);0\\.\\d+;(true|false)")))
    }

    /**
     * Overload for the width check above: passes when the two values differ by at most delta.
     */
    private fun assertEquals(expected: Int, actual: Int, delta: Int) = assertTrue("$expected ~ $actual", kotlin.math.abs(expected - actual) <= delta)

    @Test
    fun publishesOneHintPerRejectedFrame() = CameraRun(PluginModule.DOC_FINDER).use { run ->
        fun hintFor(shape: java.awt.Shape): Int {
            val from = run.updates.size
            run.feed(run.open(shape), 1)
            return run.updates.drop(from).map { it.state }.first { it != DocFinderUpdateState.rejectedCorners }
        }
        // An empty rectangle, so there is no document in view.
        assertEquals(ExtractionUpdateState.centerId, hintFor(Rectangle(0, 0, 0, 0)))
        // A small 140 x 90 card.
        assertEquals(ExtractionUpdateState.moveCloser, hintFor(Rectangle(170, 280, 140, 90)))
        // A 400 x 240 card filling most of the 480-pixel width.
        assertEquals(ExtractionUpdateState.tooClose, hintFor(Rectangle(40, 200, 400, 240)))
        // A quadrilateral with a 280-pixel top edge and a 340-pixel bottom edge.
        assertEquals(ExtractionUpdateState.holdStraight, hintFor(Polygon(intArrayOf(100, 380, 410, 70), intArrayOf(220, 220, 420, 420), 4)))
    }

    private fun cornerClassifier(run: CameraRun) =
        DocFinderClient::class.java.getDeclaredField("cornerClassifier").apply { isAccessible = true }.get(run.client) as Classifier

    @Test
    fun cancelDoesNotWaitForARunningRecognition() = CameraRun(PluginModule.DOC_FINDER).use { run ->
        run.open()
        val classifier = cornerClassifier(run)
        // Holding the classifier's monitor plays the part of an inference in progress.
        synchronized(classifier) { // held as recognize holds it through an inference
            // cancel runs on another thread and must return within 10 s while the monitor is held.
            val cancel = Thread { run.client.cancel() }.apply { start(); join(10_000) }
            assertFalse(cancel.isAlive)
        }
        // After cancel, the classifier is no longer ready.
        assertFalse(classifier.isReady)
    }

    @Test
    fun overlappingFramesEachShootTheirOwnCrop() = CameraRun(PluginModule.DOC_FINDER).use { run ->
        val camera = run.open()
        run.feed(camera, 10) // holding still, short of the hold time
        val main = shadowOf(Looper.getMainLooper())
        // Counts threads blocked inside a method named recognize, meaning frames waiting for the
        // held classifier.
        fun waiting() = Thread.getAllStackTraces().count { (t, s) -> t.state == Thread.State.BLOCKED && s.any { it.methodName == "recognize" } }
        // While the classifier is held, two frames 50 ms apart are delivered, and the main queue
        // length is taken once one of them is blocked.
        val queued = synchronized(cornerClassifier(run)) { // no frame is detected before both are launched
            camera.deliver(run.client, 1_000_000_000L)
            camera.deliver(run.client, 1_050_000_000L)
            run.pumpUntil { waiting() > 0 }
            queuedOnMain()
        }
        val end = System.currentTimeMillis() + 10_000 // both frames cropped and detected, neither ended
        // Waits up to 10 s for two more main-thread messages, one per frame.
        while (queuedOnMain() < queued + 2 && System.currentTimeMillis() < end) Thread.sleep(1)
        // Runs one queued task, then moves the system clock on by one second.
        main.runOneTask() // the first frame ends before the hold time, the second after it
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        // The run must complete and end with a saved image.
        run.pumpUntil { run.part.isComplete }
        assertEquals(ExtractionUpdateState.saveImage, run.states().last())
    }

    private fun queuedOnMain(): Int {
        // Walks the main queue's private message list from mMessages through each message's next
        // link, under the queue's lock, and counts the messages.
        val queue = Looper.getMainLooper().queue
        val head = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
        val next = Message::class.java.getDeclaredField("next").apply { isAccessible = true }
        return synchronized(queue) { generateSequence(head.get(queue) as Message?) { next.get(it) as Message? }.count() }
    }

    @Test
    fun classifiesWithThresholdsMissingOrWrittenAsWholeNumbers() {
        val model = JSONObject(STANDIN_MODELS.getValue("classifierOnDeviceV2"))
        // Replaces the thresholds file with just a type threshold written as the whole number 0.
        model.getJSONObject("files").put("thresholds.json", """{"sdk":{"type_op_threshold":0}}""")
        CameraRun(PluginModule.DOC_FINDER, cdnFiles = STANDIN_MODELS + ("classifierOnDeviceV2" to model.toString())).use { run ->
            run.feed(run.open(), 20)
            val classification = events("classifierOnDeviceV2").single().metaInfo!!
            // Under these thresholds, both the type and the side classifications are expected to
            // end in ";true".
            assertTrue(listOf("type", "side").all { (classification[it] as? String)?.endsWith(";true") == true })
        }
    }

    @Test
    fun shotWithoutDocumentClassifierReportsNoClassification() = CameraRun(PluginModule.DOC_FINDER, cdnFiles = STANDIN_MODELS - "classifierOnDeviceV2").use { run ->
        run.feed(run.open(), 20)
        assertTrue(run.part.isComplete)
        // The classification event then carries only a "file" key.
        assertEquals(setOf("file"), events("classifierOnDeviceV2").single().metaInfo!!.keys)
    }

    @Test
    fun brokenCornerModelFallsBackWithLowPerformance() = CameraRun(PluginModule.DOC_FINDER, cdnFiles = STANDIN_MODELS + ("docfinderModel" to "corrupt")).use { run ->
        run.open()
        // Exactly one fallback update, with the reason LOW_PERFORMANCE.
        assertEquals(IxrerexFallbackReason.LOW_PERFORMANCE, run.updates.single { it.state == ExtractionUpdateState.fallback }.data)
        assertEquals(1, events("docFinderLoadingFailed").size)
        // The broken model is removed from the CDN feature model.
        assertFalse(run.part.controller.dataManager.get<CDNFeatureModel>().has("docfinderModel"))
    }

    @Test
    fun lowFrameRateFallsBackAndDisablesTheFinder() = CameraRun(PluginModule.DOC_FINDER).use { run ->
        run.feed(run.open(Rectangle(0, 0, 0, 0)), 30, frameMs = 500) // 2 fps, threshold 4
        assertEquals(1, events("docFinderFrameRateFallback").size)
        assertEquals(IxrerexFallbackReason.LOW_PERFORMANCE, run.updates.single { it.state == ExtractionUpdateState.fallback }.data)
        // The fallback also turns docFinderEnabled off in the shared model.
        assertFalse(run.part.controller.dataManager.get<ExtractionModeModel>().docFinderEnabled)
    }

    @Test
    fun thresholdFailuresAreCountedAndClampedAtZero() = CameraRun(PluginModule.DOC_FINDER).use { run ->
        run.open()
        val client = run.client as DocFinderClient
        // Frame durations in nanoseconds: 500 ms is 2 fps, and 100 ms is 10 fps.
        val slow = listOf(500_000_000L)
        val fast = listOf(100_000_000L)
        // fail, fail, pass x3 (clamped at 0, no credit), fail, fail: 1, 2, 1, 0, 0, 1, 2
        listOf(slow, slow, fast, fast, fast, slow, slow).forEach { client.onFramesSampled(it) }
        assertTrue(events("docFinderFrameRateFallback").isEmpty())
        // One more slow sample takes the count from 2 to 3, and the fallback event appears for the
        // first time.
        client.onFramesSampled(slow)
        assertEquals(1, events("docFinderFrameRateFallback").size)
        // each read gives the rates since the last one
        assertEquals(FramePerformance(5.0, 2, 10), client.framePerformance.let { it.copy(average = Math.round(it.average).toDouble()) })
        // A second read right after the first returns the default, empty performance.
        assertEquals(FramePerformance(), client.framePerformance)
    }

    @Test
    fun cornerPointsChecks() {
        // Takes x, y pairs for the four corners in order.
        fun corners(vararg p: Float) = CornerPoints(PointF(p[0], p[1]), PointF(p[2], p[3]), PointF(p[4], p[5]), PointF(p[6], p[7]))
        val rect = corners(100f, 100f, 500f, 100f, 500f, 350f, 100f, 350f)
        // The right edge is moved down 40: opposite sides stay equal, but the corners are no
        // longer right angles.
        val skewed = corners(100f, 100f, 500f, 140f, 500f, 390f, 100f, 350f)
        // The top edge is 300 wide and the bottom edge 400, so opposite sides differ.
        val trapezoid = corners(150f, 100f, 450f, 100f, 500f, 350f, 100f, 350f)
        assertTrue(rect.isRectangular() && rect.hasEqualOppositeSides())
        assertFalse(skewed.isRectangular())
        assertTrue(skewed.hasEqualOppositeSides())
        assertFalse(trapezoid.hasEqualOppositeSides())
        // Default CornerPoints are degenerate and not rectangular.
        assertTrue(CornerPoints().isDegenerate())
        assertFalse(CornerPoints().isRectangular())
        // The same 400 x 250 document gives 0 in a 600-pixel frame, -1 in a larger 1000-pixel
        // frame, and 1 in a smaller 440-pixel frame.
        assertEquals(0, rect.checkFit(true, Rect(0, 0, 600, 600), 0.12f, 0.32f))
        assertEquals(-1, rect.checkFit(true, Rect(0, 0, 1000, 1000), 0.12f, 0.32f))
        assertEquals(1, rect.checkFit(true, Rect(80, 80, 520, 520), 0.12f, 0.32f))
    }
}
