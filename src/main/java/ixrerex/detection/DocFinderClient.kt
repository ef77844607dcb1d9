/*
 * Runs on-device document detection on camera frames and takes one dewarped shot once a document's
 * corners hold steady. process starts a coroutine for each frame: it crops the frame, runs the
 * corner model on a 224x224 bitmap, turns the eight outputs into four corner points, and checks
 * their fit and shape. Once the corners have stayed valid and stable for 1.5 s, busy is set, the
 * crop is dewarped, optionally classified, and published. init needs configure to have run first,
 * because it reads the CDNFeatureModel and SettingsModel. Frame-rate samples drive a violation
 * counter that can trigger a fallback and disable the finder.
 */
package ixrerex.detection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.os.SystemClock
import androidx.core.math.MathUtils
import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MetaInfo
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.commons.camera.CameraUtils
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.utils.DeviceRotationManager
import com.ixrerex.core.cdn.CDNEncryptedEntry
import com.ixrerex.core.cdn.CDNFeatureModel
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface.Companion.build
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.models.ExtractionModeModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.core.performance.FrameRateUtils
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.core.util.getDeviceUtil
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DocFinderClient(context: Context) : ExtractionClient(context) {

    companion object {
        /**
         * Passed as the device to both classifiers; createClassifier only logs it and does not
         * hand it to Classifier.create.
         */
        private val cpuDevice = Classifier.Device.CPU
    }

    /**
     * Null until initCornerClassifier succeeds; while null, shouldFeed returns false and
     * detectDocument yields an empty list.
     */
    private var cornerClassifier: CornerDetectionClassifier? = null
    /**
     * Stays null when analytics is disabled or loading fails; classifyBitmap then returns an empty
     * map.
     */
    private var documentClassifier: DocumentClassifier? = null

    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    private var featureModel: CDNFeatureModel? = null

    /**
     * Net count of frame-rate threshold violations; a passing sample lowers it and clamps it to
     * 0..violationLimit, while failures only raise it.
     */
    private var failureCount = 0

    private val lock = Any()

    init {
        shouldInitAsync = true
        isCenterCropExtractionArea = true
    }

    /**
     * Becomes true once a shot is taken, after which process drops every frame; init replaces it
     * with a fresh false flag.
     */
    private var busy = AtomicBoolean(false)

    /** A frame's cropped image and its crop rect, kept per frame while frames overlap. */
    private class Crop(var imageSource: ImageSource? = null, var rect: Rect = zeroRect())

    // Timer variable to check how long we stayed on valid corners
    @Volatile
    private var validStartTime: Long = -1L
    /**
     * Only setCorners updates this, so a run of accepted frames is compared against the last
     * rejected set of corners, not against each other.
     */
    private var lastCorners = CornerPoints()

    /**
     * Holds the init timing text that is logged at the end of init.
     */
    private var status = ""

    /**
     * Under lock, cancels running per-frame coroutines and resets the timer, so a restarted
     * session needs a fresh 1.5 s window of valid corners.
     */
    override fun cancel() {
        synchronized(lock) {
            super.cancel()
            mainScope.coroutineContext.cancelChildren()
            //Clear recognition data
            processingTimes.clear()
            validStartTime = -1
            cornerClassifier?.cancel()
            documentClassifier?.cancel()
        }
    }

    /**
     * A model that is not a ScanPartModel, or any other exception here, leaves isConfigured false
     * instead of propagating.
     */
    override fun configure(dataManager: DataManager, configurationModel: StaticModel) {
        super.configure(dataManager, configurationModel)
        try {
            if (configurationModel !is ScanPartModel) {
                throw IllegalArgumentException(
                    "Configuration model should be an instance of ScanPartModel"
                )
            }

            // May be null; init then reports the model as not available and falls back.
            featureModel = dataManager.get(CDNFeatureModel::class.java)
        } catch (e: Exception) {
            Log.printStackTrace(e)
            isConfigured = false
        }
    }

    /**
     * Closing under lock keeps this from interleaving with process, cancel or shouldFeed.
     */
    override fun destroy() {
        synchronized(lock) {
            super.destroy()
            cornerClassifier?.close()
            documentClassifier?.close()
        }
    }

    private val processingTimes: ArrayList<Long> = ArrayList()

    /**
     * Reading this consumes the samples. For example, samples 10, 12 and 8 give average 10.0, min
     * 8 and max 12, and the list is then cleared. With no samples, a default FramePerformance is
     * returned and nothing is cleared.
     */
    override val framePerformance: FramePerformance
        get() {
            synchronized(frameRateLock) {
                val averageFrameRate = frameRates.average()
                val minFrameRate = frameRates.minOrNull()
                val maxFrameRate = frameRates.maxOrNull()
                if (minFrameRate == null || maxFrameRate == null) {
                    return FramePerformance()
                }
                frameRates.clear()

                return FramePerformance(
                    averageFrameRate,
                    minFrameRate,
                    maxFrameRate
                )
            }
        }

    /**
     * Steps run in order: read the preview size, reset the timer and busy flag, require the
     * feature model, require the corner classifier, try the document classifier, then start
     * frame-rate observation and report init time. Each early return has already triggered a
     * fallback.
     */
    override fun init() {
        super.init()
        val initStartTime = SystemClock.uptimeMillis()

        previewWidth = previewProperties.preview.width
        previewHeight = previewProperties.preview.height
        validStartTime = -1L
        busy = AtomicBoolean(false)

        val featureModel = featureModel ?: run {
            reportModelNotAvailable()
            return
        }

        if (featureModel.has(JV_DOCDETECTION_MODEL)) {
            val device = cpuDevice
            val numThreads = 4
            // On failure, initCornerClassifier has already cleaned the entry and triggered the
            // fallback, so frame-rate observation is never started.
            if (!initCornerClassifier(featureModel, device, numThreads)) return
            // DocumentClassifier is optional, it won't report configuration failure if there is an issue
            // e.g. If it is not available on CDN
            initDocumentClassifier(featureModel, device, numThreads)
        } else {
            reportModelNotAvailable()
            return
        }

        initFrameRateObservation()

        val elapsed = SystemClock.uptimeMillis() - initStartTime
        status = "Initialization: $elapsed ms"

        val metaInfo = MetaInfo()
        metaInfo.put("initTime", elapsed)
        Analytics.add(MobileEvents.performance(TAG, metaInfo))

        Log.v(TAG, status)
    }

    private val frameRates = ArrayList<Long>()

    /**
     * Default used until initFrameRateObservation replaces it from SettingsModel.
     */
    private var frameRateThreshold = 4L

    private var violationLimit = 3

    private val frameRateLock = Any()

    /**
     * The sample is converted with a one-second unit of 1,000,000,000 ns. With a limit of 3, the
     * sequence fail, fail, pass, fail, fail moves the count 1, 2, 1, 2, 3 and falls back on the
     * fifth sample.
     */
    override fun onFramesSampled(frameTimingsInNs: List<Long>) {
        val frameRate = FrameRateUtils.getFrameRateFromSample(frameTimingsInNs, 1000000000L)
        synchronized(frameRateLock) {
            frameRates.add(frameRate)
        }

        if (FrameRateUtils.checkThresholdForFrameRate(frameRate, frameRateThreshold)) {
            Log.d(TAG, "Frame Rate is $frameRate, threshold is $frameRateThreshold")
            --failureCount
            failureCount = MathUtils.clamp(failureCount, 0, violationLimit)
        } else {
            Log.w(TAG, "Threshold failure: Frame Rate is $frameRate, threshold is $frameRateThreshold")
            ++failureCount
            // The count is not reset after a fallback, so every later failing sample reaches this
            // branch again.
            if (failureCount >= violationLimit) {
                Log.w(TAG, "Too many threshold failures ($failureCount), falling back to other extraction method")
                Analytics.add(MobileEvents.misc("docFinderFrameRateFallback"))
                triggerFallback(IxrerexFallbackReason.LOW_PERFORMANCE)
                invalidate()
            }
        }
    }

    /**
     * The lock only guards the decision to start work; detection runs later in a coroutine. Frames
     * can overlap, so each has its own Crop.
     */
    override fun process(
        imageSource: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        extractionArea: Rect
    ) {
        synchronized(lock) {
            val processStartTime: Long = SystemClock.uptimeMillis()
            if (!dataExtraction) {
                return
            } else if (busy.get()) {
                // Skip frames while a classification is in progress
                return
            }

            // Each launched coroutine frees its images and calls setResult exactly once on every
            // path through it.
            mainScope.launch {
                val crop = Crop()
                try {
                    //Centercrop image and detect document
                    val corners = detectDocument(
                        imageSource, previewProperties, metaData, extractionArea, crop
                    )
                    // Another coroutine may have taken the shot while this frame was being
                    // detected. Its result is discarded, and the frame and its crop are freed.
                    if (busy.get()) {
                        cleanImages(imageSource, crop.imageSource)
                        return@launch
                    }

                    //Save
                    val processingTime = SystemClock.uptimeMillis() - processStartTime
                    val isPortrait = metaData.isPortrait
                    processingTimes.add(processingTime)
                    // Maps the normalized outputs onto surface coordinates and centres the
                    // extraction area inside the surface. For example, a 1080x1920 surface with a
                    // 1080x1400 area gives offsets 0 and 260, so an output pair (0.5, 0.5) becomes
                    // (540, 960).
                    val bitmapCorners = corners.toCorners(
                        extractionArea.width(),
                        extractionArea.height(),
                        abs(previewProperties.surface.width - extractionArea.width()) / 2,
                        abs(previewProperties.surface.height - extractionArea.height()) / 2
                    )


                    // Covers both the empty result from a failed detection and a degenerate set of
                    // corners: the overlay is cleared, the timer is reset, and the user is asked
                    // to centre the document.
                    if (bitmapCorners.isDegenerate()) {
                        setCorners()
                        publishUpdate(
                            build(
                                ExtractionUpdateState.centerId,
                                null
                            )
                        )
                    } else {
                        //Check the validity
                        if (validateCorners(bitmapCorners, isPortrait || DeviceRotationManager.isTabletDevice(context)) &&
                            lastCorners.averageCornerDistance(bitmapCorners) < 0.1f * bitmapCorners.topLength
                        ) {
                            // The timer starts at the first accepted frame of a run; any rejected
                            // frame resets it through setCorners.
                            if (validStartTime < 0L) {
                                validStartTime = SystemClock.uptimeMillis()
                            }
                            //Publish getValidCorners and Wait for Hold Still
                            publishUpdate(
                                build(
                                    DocFinderUpdateState.corners,
                                    bitmapCorners.copyPoints()
                                )
                            )
                            // Sent on every accepted frame, right after that frame's corners.
                            publishUpdate(
                                build(
                                    ExtractionUpdateState.holdStill,
                                    null
                                )
                            )

                        } else {
                            //Reset; Bad getValidCorners, move closer, hold straight ...
                            setCorners(bitmapCorners)
                        }
                    }

                    // Wait until the corners stayed valid for 1.5 s
                    if (validStartTime <= 0L || SystemClock.uptimeMillis() - validStartTime < 1500L) {
                        //Cleanup
                        cleanImages(imageSource, crop.imageSource)

                        // Frames that do not lead to a shot free both images and report a false
                        // result.
                        val endDetectionTime = SystemClock.uptimeMillis() - processStartTime
                        Log.v(TAG, "Bitmap-Transformation, Inference, Validity check took: $endDetectionTime ms")
                        setResult(false)
                        return@launch
                    }

                    // Set before dewarping, so coroutines still detecting discard their frames;
                    // the timer reset means a later session starts a new run.
                    busy.set(true)
                    validStartTime = -1L
                    // Recomputed against crop.rect with no offset, because dewarping works on the
                    // cropped image source, not on surface coordinates.
                    val imageSourceCroppedCorners = corners.toCorners(crop.rect.width(), crop.rect.height())
                    Log.d(TAG, "imageSourceCroppedCorners: $imageSourceCroppedCorners")

                    // Without a cropped source there is nothing to dewarp, so only the original
                    // frame is freed.
                    val imageSource = crop.imageSource ?: run {
                        cleanImages(imageSource)
                        setResult(false)
                        return@launch
                    }

                    // classifyAndPublish frees the cropped source it is given once the shot is
                    // published.
                    classifyAndPublish(imageSource, imageSourceCroppedCorners)
                    setResult(true)
                } catch (e: Exception) {
                    Log.e(TAG, e)
                    // Frees both the frame and any crop made before the exception.
                    cleanImages(imageSource, crop.imageSource)
                    setResult(false)
                }


            }
        }
    }

    /**
     * Frames are fed only after the corner classifier exists and reports it is ready.
     */
    override fun shouldFeed(): Boolean {
        synchronized(lock) {
            return cornerClassifier?.isReady == true
        }
    }

    /**
     * Runs on the background dispatcher. It also stores the cropped image and its crop rect in
     * [crop], this frame's own, which process uses later for the shot. It returns an empty list when
     * cropping, bitmap conversion or the classifier is unavailable.
     */
    private suspend fun detectDocument(
        imageSource: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        bounds: Rect,
        crop: Crop
    ): List<Classifier.Recognition> = withContext(backgroundDispatcher) {
        crop.imageSource = CameraUtils.centerCropImageSource(
            imageSource,
            previewProperties,
            metaData,
            bounds,
            1f,
            Size(-1, -1)
        )

        // Computed over the whole cropped image; when cropping failed, the rect is zero-sized.
        crop.rect = CameraUtils.determineCropRect(
            Rect(
                0, 0, crop.imageSource?.Width() ?: 0, crop.imageSource?.Height() ?: 0
            ), 1f
        )

        // Fixed input size of the corner model; the cropped image is scaled to it.
        val detectionWidth = 224
        val detectionHeight = 224
        Log.v(
            TAG,
            "cropped rgb; width: " + crop.imageSource?.Width() + " and height: " + crop.imageSource?.Height()
        )
        val croppedRgb = crop.imageSource
        if (croppedRgb != null) {
            val resultBitmap =
                CameraUtils.rgb2bitmap(croppedRgb, detectionWidth, detectionHeight, 0)
            // A null bitmap or a missing classifier gives an empty list, which toCorners turns
            // into default corners.
            return@withContext resultBitmap?.let {
                cornerClassifier?.recognize(it)
            } ?: emptyList()
        }

        return@withContext emptyList()
    }

    /**
     * Runs in the main scope's context: it first clears the corner overlay and announces the shot,
     * then dewarps and classifies on the background dispatcher.
     */
    private suspend fun classifyAndPublish(
        imageSource: ImageSource,
        imageSourceCroppedCorners: CornerPoints
    ) = withContext(mainScope.coroutineContext) {
        publishUpdate(build(DocFinderUpdateState.corners, emptyList()))
        publishUpdate(
            build(
                ExtractionUpdateState.shotTaken,
                extractionFrameData
            )
        )

        withContext(backgroundDispatcher) {
            Log.logThreadInfoWithMessage("running classification")
            // Margins use the same 0.12 and 0.32 factors as checkFit. For example, topLength 1000
            // and leftLength 600 give halfMarginTop 60 and halfMarginLeft 96, so the output size
            // is 1120x792.
            val halfMarginTop = 0.12f * imageSourceCroppedCorners.topLength / 2
            val halfMarginLeft = 0.32f * imageSourceCroppedCorners.leftLength / 2
            val width = (imageSourceCroppedCorners.topLength + halfMarginTop * 2).toInt()
            val height = (imageSourceCroppedCorners.leftLength + 2 * halfMarginLeft).toInt()
            val transformedBitmap = CameraUtils.dewarp(
                imageSource,
                imageSourceCroppedCorners.topLeft,
                imageSourceCroppedCorners.topRight,
                imageSourceCroppedCorners.bottomRight,
                imageSourceCroppedCorners.bottomLeft,
                halfMarginTop,
                halfMarginLeft,
                Size(width, height)
            )

            val classificationModel = classifyBitmap(transformedBitmap)
            // Only reporting switches back to the main context; the save and result updates below
            // are published from the background dispatcher.
            withContext(mainScope.coroutineContext) {
                Log.logThreadInfoWithMessage("reporting classification")
                reportClassification(classificationModel)
            }

            Log.logThreadInfoWithMessage("publishing classification")
            // Publishes the dewarped bitmap before the final result and before freeing the cropped
            // source.
            publishUpdate(build(ExtractionUpdateState.saveImage, transformedBitmap))
            publishResult(null)

            cleanImages(imageSource)
        }
    }

    /**
     * Scales the bitmap to 224x224 without filtering, to match the classifier input; returns an
     * empty map when no document classifier is loaded.
     */
    private suspend fun classifyBitmap(bitmap: Bitmap): Map<String, DocumentClassifierResult> {
        return withContext(backgroundDispatcher) {
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 224, 224, false)
            documentClassifier?.classify(scaledBitmap) ?: emptyMap()
        }
    }

    /**
     * Each entry becomes a "label;confidence;threshold" string. For example, label L with
     * confidence 0.93 above the threshold gives "L;0.93;true". The loaded model's file name is
     * added alongside.
     */
    private fun reportClassification(classificationModel: Map<String, DocumentClassifierResult>) {
        val metaInfo = MetaInfo()
        for ((key, value) in classificationModel) {
            metaInfo.put(
                key,
                value.let { (label, confidence, isAboveThreshold) ->
                    "$label;$confidence;$isAboveThreshold"
                }
            )
        }
        metaInfo.put("file", featureModel?.get("classifierOnDeviceV2")?.name)
        Analytics.add(MobileEvents.misc("classifierOnDeviceV2", metaInfo))
    }

    /**
     * Stores a fresh ExtractionModeModel with docFinderEnabled false. Without a DataManager
     * nothing is stored, but the warning is still logged.
     */
    fun invalidate() {
        val dataManager = dataManager
        if (dataManager != null) {
            val extractionModeModel = ExtractionModeModel()
            extractionModeModel.docFinderEnabled = false
            dataManager.put(
                ExtractionModeModel::class.java,
                extractionModeModel
            )
        }
        Log.w(TAG, "Disabled DocFinder for the session due to fallback")
    }

    /**
     * Clears old samples and starts frame-rate observation using the
     * session settings. For example, 2000 ms of sampling becomes 2,000,000,000 ns. It throws when
     * no DataManager or SettingsModel exists.
     */
    fun initFrameRateObservation() {
        synchronized(frameRateLock) {
            frameRates.clear()
        }

        val dataManager = dataManager
        if (dataManager != null) {
            val settingsModel = dataManager.get(SettingsModel::class.java)
            if (settingsModel != null) {
                val thresholdSamplingTimeInNanoSeconds = TimeUnit.NANOSECONDS.convert(
                    settingsModel.docFinderSamplingTimeInMs,
                    TimeUnit.MILLISECONDS
                )
                // Threshold and limit are set before observation starts, so the first sample is
                // judged against the session settings.
                frameRateThreshold = settingsModel.docFinderFrameRateThreshold
                violationLimit = settingsModel.docFinderViolationLimit
                startFrameRateObservation(thresholdSamplingTimeInNanoSeconds, this)
                Log.d(TAG, "Frame rate observation initialised with:\n$frameRateThreshold FPS threshold\n"
                        + "$thresholdSamplingTimeInNanoSeconds Ns sampling time\n$violationLimit violation limit")
                return
            }
        }
        throw UnsupportedOperationException("e must be configured before initialising!")
    }

    /**
     * Reports the event and falls back with the LOW_PERFORMANCE reason, the same reason used for
     * frame-rate and loading failures.
     */
    private fun reportModelNotAvailable() {
        Analytics.add(MobileEvents.misc("docFinderModelNotAvailable"))
        triggerFallback(IxrerexFallbackReason.LOW_PERFORMANCE)
    }

    /**
     * Checks run in order, and the first failure publishes exactly one hint and returns false. A
     * checkFit result of -1 asks the user to move closer, 1 reports too close, and any other value
     * goes on to the side-length and rectangularity checks.
     */
    private fun validateCorners(cornerPoints: CornerPoints, portrait: Boolean): Boolean {
        when (cornerPoints.checkFit(portrait, extractionArea, 0.12f, 0.32f)) {
            -1 -> {
                publishUpdate(
                    build(
                        ExtractionUpdateState.moveCloser,
                        null
                    )
                )
                return false
            }
            1 -> {
                publishUpdate(
                    build(
                        ExtractionUpdateState.tooClose,
                        null
                    )
                )
                return false
            }
        }

        if (cornerPoints.hasEqualOppositeSides() == false) {
            publishUpdate(
                build(
                    ExtractionUpdateState.holdStraight,
                    null
                )
            )
            return false
        }

        if (cornerPoints.isRectangular() == false) {
            publishUpdate(
                build(
                    ExtractionUpdateState.holdStraight,
                    null
                )
            )
            return false
        }
        return true
    }

    /**
     * The default empty CornerPoints clears the overlay. Any call resets the timer and makes these
     * corners the reference for the next stability check.
     */
    private fun setCorners(cornerPoints: CornerPoints = CornerPoints()) {
        publishUpdate(build(DocFinderUpdateState.rejectedCorners, cornerPoints.copyPoints()))
        validStartTime = -1
        lastCorners = cornerPoints
    }

    /**
     * Accepts exactly eight recognitions whose confidences all lie in 0..1, read as four (x, y)
     * pairs in order; anything else gives default CornerPoints. For example, x=1000, y=800,
     * offsets 40 and 0, and first pair (0.1, 0.2) give the point (140, 160).
     */
    private fun List<Classifier.Recognition>.toCorners(x: Int, y: Int, offsetX: Int = 0, offsetY: Int = 0): CornerPoints {
        if (this.count() == 8 && this.none { it.confidence !in (0F..1F) }) {
            //Get the corner points
            val points: MutableList<PointF> = ArrayList()
            (0..3).forEach { n ->
                points.add(
                    n,
                    PointF((this[n * 2].confidence * x + offsetX), (this[n * 2 + 1].confidence * y + offsetY))
                )
            }

            return CornerPoints(
                //Set the corner points
                PointF(points[0].x, points[0].y), PointF(points[1].x, points[1].y), PointF(points[2].x, points[2].y), PointF(points[3].x, points[3].y)
            )
        }
        return CornerPoints()
    }

    /**
     * The load timeout comes from SettingsModel, or 5000 ms when there is no DataManager or
     * SettingsModel.
     */
    private fun createClassifier(
        model: CDNEncryptedEntry,
        device: Classifier.Device,
        numThreads: Int
    ): Classifier? {
        val initStartTime = SystemClock.uptimeMillis()
        Log.v(TAG, "Creating $model classifier (device=%s, numThreads=%d) $device, $numThreads")
        return Classifier.create(
            model,
            numThreads,
            dataManager?.get(SettingsModel::class.java)?.docFinderModelInitTimeoutInMs
                ?: 5000L
        ).also {
            val creationTime = SystemClock.uptimeMillis() - initStartTime
            Log.v(TAG, "$model classifier creation time: $creationTime")
        }
    }

    /**
     * Any failure returns false after cleaning the cached entry and triggering a fallback.
     * Failures include a missing entry, an exception from creation, or a result that is null or of
     * another type, because the non-null cast throws.
     */
    private fun initCornerClassifier(
        featureModel: CDNFeatureModel,
        device: Classifier.Device,
        numThreads: Int
    ): Boolean {
        val corner = featureModel[JV_DOCDETECTION_MODEL]
        return try {
            require(corner != null) { "Could not find encrypted model for $JV_DOCDETECTION_MODEL" }
            cornerClassifier = createClassifier(
                corner, device, numThreads
            ) as CornerDetectionClassifier
            true
        } catch (e: Exception) {
            if (corner?.isAssetFile == true && getDeviceUtil().isDebug(context)) {
                "The bundled model ${corner.name.substringAfterLast("/")} is corrupt and can not be used."
            }
            Log.e(TAG, "Failed to create $JV_DOCDETECTION_MODEL classifier.", e)
            featureModel.clean(JV_DOCDETECTION_MODEL)
            Analytics.add(MobileEvents.misc("docFinderLoadingFailed"))
            triggerFallback(IxrerexFallbackReason.LOW_PERFORMANCE)
            false
        }
    }

    /**
     * The document classifier is loaded only when analytics is enabled, and a loading failure is
     * only logged and reported. A missing DataManager or SettingsModel throws, which aborts init.
     */
    private fun initDocumentClassifier(
        featureModel: CDNFeatureModel,
        device: Classifier.Device,
        numThreads: Int,
    ) {
        val dataManager = dataManager
        if (dataManager != null) {
            val settingsModel = dataManager.get(SettingsModel::class.java)
            if (settingsModel != null) {
                if (settingsModel.isAnalyticsEnabled) {
                    val documentClassification = featureModel[JV_DOCUMENT_CLASSIFIER]
                    try {
                        require(documentClassification != null) { "Could not find encrypted model $JV_DOCUMENT_CLASSIFIER" }
                        documentClassifier = createClassifier(
                            documentClassification, device, numThreads
                        ) as DocumentClassifier
                    } catch (e: Exception) {
                        if (documentClassification?.isAssetFile == true && getDeviceUtil().isDebug(context)) {
                            "The bundled model ${documentClassification.name.substringAfterLast("/")} is corrupt and can not be used."
                        }
                        Log.e(TAG, "Failed to create $JV_DOCUMENT_CLASSIFIER classifier.", e)
                        featureModel.clean(JV_DOCUMENT_CLASSIFIER)
                        Analytics.add(MobileEvents.misc("classifierOnDeviceLoadingFailed"))
                    }
                }
                return
            }
        }
        throw UnsupportedOperationException("e must be configured before initialising!")
    }
}

/**
 * Log tag used for every message and for the performance analytics event.
 */
private const val TAG = "DocFinderClient"

/**
 * Key of the corner model in CDNFeatureModel; init falls back when it is absent.
 */
private const val JV_DOCDETECTION_MODEL = "docfinderModel"

/**
 * Key of the optional document classifier; reportClassification uses the same literal as its event
 * name and file key.
 */
private const val JV_DOCUMENT_CLASSIFIER = "classifierOnDeviceV2"
