package ixrerex.detection

import android.graphics.Bitmap
import com.ixrerex.commons.log.Log
import com.ixrerex.core.cdn.CDNEncryptedEntry
import java.util.Locale

/**
 * Classifier for detecting corners on a bitmap.
 */
class CornerDetectionClassifier(
    cdnEncryptedEntry: CDNEncryptedEntry,
    numThreads: Int,
    inputImageSizeX: Int = 224,
    inputImageSizeY: Int = 224,
    modelInitTimeout: Long,
) : Classifier(
    cdnEncryptedEntry,
    numThreads = numThreads,
    inputImageSizeX = inputImageSizeX,
    inputImageSizeY = inputImageSizeY,
    modelInitTimeoutInMs = modelInitTimeout
) {

    companion object {
        private const val tag = "CornerDetectionClassifier"
        /**
         * Eight outputs: x and y for each of the four corners.
         */
        private val labelRange = (0..7)
    }

    override val taskType: Task = Task.CORNER_DETECTION

    /** An array to hold inference results */
    private val outputs: Array<FloatArray> = Array(1) { FloatArray(8) { 0f } }

    /**
     * Get the score for an image
     * @param labelIndex the label to get
     * @return score for [labelIndex] where [0..7]
     */
    fun getScore(labelIndex: Int): Float = outputs[0][labelIndex]

    /** Runs inference and stores the corners in [outputs]  */
    override fun runInference() {
        try {
            // Does nothing when the interpreter is null; an IllegalArgumentException from run is
            // logged and the previous outputs remain.
            interpreter?.run(inputBuffer, outputs)

            // Locale.US keeps the decimal point fixed in the log regardless of device locale.
            val valueString = String.format(
                Locale.US,
                "TL(%f, %f), TR(%f, %f), BR(%f, %f), BL(%f, %f)",
                outputs[0][0],
                outputs[0][1],
                outputs[0][2],
                outputs[0][3],
                outputs[0][4],
                outputs[0][5],
                outputs[0][6],
                outputs[0][7]
            )

            Log.d(tag, valueString)
        } catch (e: IllegalArgumentException) {
            Log.w(tag, "Error on running inference", e)
        }
    }

    /**
     * Synchronized with close, so the interpreter cannot be closed mid run; cancel does not wait
     * for it, so it can stop the run.
     */
    @Synchronized
    fun recognize(bitmap: Bitmap): List<Recognition> {
        val results: MutableList<Recognition> = mutableListOf()

        // Returns an empty list when not ready instead of running inference.
        if (!isReady) { return results }

        fillInputBuffer(bitmap)

        val startTime = System.currentTimeMillis()
        runInference()
        Log.v(
            tag,
            "Running inference took " + (System.currentTimeMillis() - startTime) + "ms"
        )

        for (i in labelRange) {
            // Each Recognition id is the output index and confidence is a corner coordinate, not a
            // probability.
            results.add(Recognition(i.toString(), confidence = getScore(i)))
        }

        return results
    }
}
