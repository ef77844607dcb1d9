/*
 * Runs a TensorFlow Lite classification model with several outputs, loaded through the Classifier
 * base. Construction matches each interpreter output index to its "serving_default" signature
 * name. It then reads a label file for each output and an "sdk" threshold object from the model
 * metadata, and allocates one score buffer per labelled output at that output's index. classify
 * fills the input buffer from a bitmap and runs the interpreter into those buffers. It then builds
 * one result per labelled output from the top score, its label and a threshold check. The buffers
 * are reused, so results reflect only the latest run.
 */
package ixrerex.detection

import android.graphics.Bitmap
import com.ixrerex.commons.log.Log
import com.ixrerex.core.cdn.CDNEncryptedEntry
import kotlin.io.readBytes
import kotlin.system.measureTimeMillis
import kotlin.text.Charsets
import org.json.JSONObject
import org.tensorflow.lite.Tensor
import org.tensorflow.lite.support.metadata.MetadataExtractor

internal class DocumentClassifier @Throws(Exception::class) constructor(
    cdnEncryptedEntry: CDNEncryptedEntry,
    numThreads: Int,
    inputImageSizeX: Int = 224,
    inputImageSizeY: Int = 224,
    modelInitTimeout: Long
) : Classifier(
    cdnEncryptedEntry,
    numThreads,
    inputImageSizeX,
    inputImageSizeY,
    modelInitTimeout
) {
    /** The classifier's main task type. */
    override val taskType: Classifier.Task = Classifier.Task.CLASSIFICATION

    /**
     * Keyed by interpreter output index; each value is an Array holding one FloatArray row with
     * one score per label.
     */
    private var outputBuffers: MutableMap<Int, Any> = mutableMapOf()

    /**
     * Labels per signature output name, one label per line of the matching metadata file.
     */
    private val labelsByType: MutableMap<String, Array<String>> = mutableMapOf()

    /**
     * Per-output threshold; an output missing from the config gets 0.
     */
    private val thresholds: MutableMap<String, Float> = mutableMapOf()

    /**
     * Signature name of each output, by interpreter index; null for an output not in the signature.
     */
    private val outputTensors: List<String?>

    init {
        // Without an interpreter the list is empty, so no labels, buffers or results are built.
        val signatureOutputs = interpreter?.getSignatureOutputs("serving_default") ?: arrayOf()
        // Pairs each signature output name with its tensor.
        outputTensors = signatureOutputs.zip(
            signatureOutputs.map {
                interpreter?.getOutputTensorFromSignature(
                    it,
                    "serving_default",
                )
            }
        ).let { allSignatures ->
            val tensors = mutableListOf<Tensor?>()
            // For each interpreter index, this keeps the name of the first signature output whose
            // tensor has the same name, or null. For example, outputs A and B with only B in the
            // signature give [null, "B"].
            for (i in 0 until (interpreter?.outputTensorCount ?: 0)) {
                tensors.add(interpreter?.getOutputTensor(i))
            }
            tensors.map { currentTensor ->
                allSignatures.firstOrNull {
                    currentTensor?.name() == it.second?.name()
                }?.first
            }
        }

        val extractor = MetadataExtractor(modelBuffer)
        if (extractor.hasMetadata()) {
            // The label file is the first associated file whose name contains the signature name.
            outputTensors.filterNotNull().forEach { signatureName ->
                extractor.associatedFileNames.firstOrNull { it.contains(signatureName) }
                    ?.let { metadataFile ->
                        if (metadataFile.isNotEmpty()) {
                            val inputStream = extractor.getAssociatedFile(metadataFile)
                            // Trimming first and splitting on runs of CR/LF means a trailing
                            // newline or blank lines add no empty labels.
                            labelsByType[signatureName] = String(
                                bytes = inputStream.readBytes(),
                                charset = Charsets.UTF_8
                            )
                                .trim()
                                .split(Regex("[\r\n]+"))
                                .toTypedArray()
                        }
                    }
            }

            // Uses the first associated file whose name contains "threshold".
            val configFileJSON = extractor.associatedFileNames.firstOrNull {
                it.contains("threshold")
            }?.let { metadataFile ->
                extractor.getAssociatedFile(metadataFile).readBytes().toString(Charsets.UTF_8)
            } ?: ""

            val thresholdsJSONObject = JSONObject(configFileJSON)
            val sdkThresholdsRaw = thresholdsJSONObject.optJSONObject("sdk") ?: JSONObject()
            // Each key is read as "<name>_op_threshold" inside the "sdk" object, and defaults to
            // 0.0.
            labelsByType.keys.forEach { outputType ->
                thresholds[outputType] = sdkThresholdsRaw.optDouble("${outputType}_op_threshold", 0.0).toFloat()
            }
        } else {
            Log.d(TAG, "Extractor doesn't have metadata")
        }

        // Each buffer sits at its output's interpreter index, so an output without labels has no
        // buffer; getScores finds it through the same index.
        labelsByType.forEach { (outputType, labels) ->
            outputBuffers[outputTensors.indexOf(outputType)] = arrayOf(FloatArray(labels.size))
        }
    }

    /** Runs inference and returns the classification results. */
    internal fun classify(bitmap: Bitmap): Map<String, DocumentClassifierResult> {
        fillInputBuffer(bitmap)

        val inferenceTime = measureTimeMillis {
            runInference()
        }
        Log.v(TAG, "Running inference took ${inferenceTime}ms")

        // The getter rebuilds the map from the buffers just written.
        return results
    }

    /**
     * Returns the shared empty array for an unknown name, an output without a buffer, or a buffer
     * of another type.
     */
    fun getScores(type: String): FloatArray =
        outputTensors.indexOf(type).takeIf { it >= 0 }
            ?.takeIf { outputBuffers.containsKey(it) }
            ?.let { outputBuffers[it] as? Array<FloatArray> }
            ?.firstOrNull()
        ?: EMPTY_FLOATS

    /**
     * On an empty score array, max() throws NoSuchElementException.
     */
    fun getMaxScore(type: String): Float = getScores(type).max()

    /**
     * Ties go to the lowest index; for example, scores [0.2, 0.7, 0.7] give label 1. An index with
     * no label gives "-".
     */
    fun getTopLabel(type: String): String = (
        getScores(type).indexOfFirst {
            it == getMaxScore(type)
        }.takeIf {
            it >= 0
        }?.let {
            labelsByType[type]?.get(it)
        } ?: "-"
        )

    /**
     * The check is strictly greater, and a missing threshold counts as 0, so any positive top
     * score passes.
     */
    fun isAboveThreshold(type: String): Boolean = getMaxScore(type) > (thresholds[type] ?: 0f)

    private val results: Map<String, DocumentClassifierResult>
        get() = mutableMapOf<String, DocumentClassifierResult>().also {
            labelsByType.forEach { (outputType, _) ->
                it[outputType] = DocumentClassifierResult(
                    label = getTopLabel(outputType),
                    confidence = getMaxScore(outputType),
                    aboveThreshold = isAboveThreshold(outputType)
                )
            }
        }

    override fun runInference() {
        try {
            // Outputs are written in place into the buffers by interpreter index.
            interpreter?.runForMultipleInputsOutputs(arrayOf(inputBuffer), outputBuffers)
            labelsByType.keys.forEach { outputType ->
                Log.w(TAG, "$outputType: ${getTopLabel(outputType)}; conf: ${getMaxScore(outputType)}")
            }
        } catch (e: IllegalArgumentException) {
            // The exception is logged and not rethrown, so classify still builds results from
            // whatever the buffers hold.
            Log.w(TAG, "Error on running inference", e)
        }
    }

    companion object {
        private val EMPTY_FLOATS = floatArrayOf()
        private const val TAG = "DocumentClassifier"
    }
}
