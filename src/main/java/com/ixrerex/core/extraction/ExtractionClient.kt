package com.ixrerex.core.extraction

import android.content.Context
import android.graphics.Rect
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import ixrerex.detection.FramePerformance
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope

/**
 * Takes the camera's frames for one extraction: each frame the client wants ([shouldFeed]) goes to
 * [process] with the extraction area, a centred ID-1 shaped part of the surface when
 * [isCenterCropExtractionArea], else the whole surface. Updates and the result go to [subscriber].
 */
abstract class ExtractionClient(val context: Context) {
    var subscriber: SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel>? = null
    var shouldInitAsync = false
    var isCenterCropExtractionArea = false
    var isSubExtraction = false
    var isConfigured = false
    var dataManager: DataManager? = null
    /**
     * Must be set before init or the first frame.
     */
    lateinit var previewProperties: PreviewProperties
    var extractionArea = Rect()
    var extractionFrameData: Frame.MetaData? = null

    /** True from init until a result, a fallback or cancel. */
    @Volatile
    var dataExtraction = false

    /** Whether the last processed frame gave the result; a result ends the data extraction. */
    @Volatile
    var isResult = false
        /**
         * Java sees this setter as setIsResult.
         */
        @JvmName("setIsResult") set(value) {
            field = value
            // Any write clears processing, since the frame's outcome is known; only true also ends
            // the extraction.
            if (value) dataExtraction = false
            processing = false
        }

    /** True while a frame handed to [process] has not reported its result. */
    @Volatile
    var processing = false
        private set

    val mainScope = MainScope()
    val backgroundDispatcher: CoroutineDispatcher = Dispatchers.Default

    open val framePerformance = FramePerformance()

    private var samplingTimeNs = 0L
    private var observer: ExtractionClient? = null
    private val frameTimes = ArrayList<Long>()

    abstract fun process(imageSource: ImageSource, previewProperties: PreviewProperties, metaData: Frame.MetaData, extractionArea: Rect)

    open fun shouldFeed() = true

    open fun configure(dataManager: DataManager, configurationModel: StaticModel) {
        this.dataManager = dataManager
        isConfigured = true
    }

    open fun init() {
        val surface = previewProperties.surface
        // A 1080x1920 surface gives a 972x612 area at (54, 654); a 1920x1080 surface gives
        // 1541x971 at (189, 54).
        extractionArea = if (isCenterCropExtractionArea) centerArea(surface) else surface.toRect()
        // Reset before dataExtraction opens, so no frame meets a stale result.
        isResult = false
        dataExtraction = true
    }

    open fun cancel() {
        // isResult is left as it was.
        dataExtraction = false
        processing = false
    }

    open fun destroy() {
        cancel()
        // Without an observer, sampling stops.
        observer = null
    }

    fun setResult(result: Boolean) {
        isResult = result
    }

    fun publishUpdate(update: ExtractionUpdateInterface<*>) {
        subscriber?.onUpdate(update)
    }

    fun publishResult(result: StaticModel?) {
        subscriber?.onResult(result)
    }

    /** Stops this extraction and tells the subscriber to go on with another method. */
    fun triggerFallback(reason: IxrerexFallbackReason) {
        dataExtraction = false
        publishUpdate(ExtractionUpdateInterface.build(ExtractionUpdateState.fallback, reason))
    }

    fun cleanImages(vararg imageSources: ImageSource?) = imageSources.forEach { it?.delete() }

    /** Every [samplingTimeNs] of frames, [observer] gets the gaps between their timestamps. */
    fun startFrameRateObservation(samplingTimeNs: Long, observer: ExtractionClient) {
        synchronized(frameTimes) { frameTimes.clear() }
        this.samplingTimeNs = samplingTimeNs
        this.observer = observer
    }

    open fun onFramesSampled(frameTimingsInNs: List<Long>) {}

    /** The camera's entry: one frame of the preview. */
    fun onFrame(frame: Frame) {
        // Sampled before the feed check, so frame timing is observed even while frames are not
        // processed.
        sample(frame.metaData.timestampNs)
        if (!dataExtraction || !shouldFeed()) return
        extractionFrameData = frame.metaData
        // Set before the call, so it is already true if process reports at once.
        processing = true
        // A copy, so process may change the rect without moving the extraction area.
        process(frame.imageSource, previewProperties, frame.metaData, Rect(extractionArea))
    }

    private fun sample(timestampNs: Long) {
        val observer = observer ?: return
        val timings = synchronized(frameTimes) {
            frameTimes.add(timestampNs)
            // This return leaves sample itself, so the observer is called only once the window
            // spans samplingTimeNs.
            if (timestampNs - frameTimes.first() < samplingTimeNs) return
            // The last timestamp starts the next window, so no gap is lost between windows; 1 s at
            // 30 fps gives about 30 gaps.
            frameTimes.zipWithNext { a, b -> b - a }.also { frameTimes.clear(); frameTimes.add(timestampNs) }
        }
        // Called outside the lock.
        observer.onFramesSampled(timings)
    }

    private fun centerArea(surface: Size): Rect {
        // 90% of the limiting side, kept at the ID-1 ratio.
        val width = minOf(surface.width * 0.9f, surface.height * 0.9f * ID1_RATIO).toInt()
        val height = (width / ID1_RATIO).toInt()
        val left = (surface.width - width) / 2
        val top = (surface.height - height) / 2
        return Rect(left, top, left + width, top + height)
    }

    private companion object {
        /** Width to height of an ID-1 card (85.60 x 53.98 mm). */
        const val ID1_RATIO = 85.6f / 53.98f
    }
}
