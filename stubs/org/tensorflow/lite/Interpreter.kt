package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * A stand-in for TensorFlow Lite's Interpreter, whose native runtime can't load on the JVM. Its
 * model is a stand-in model file (JSON: "task" "corners" or "classification", "outputs" names),
 * as the backend stand-in serves them, and it computes its outputs from the RGB input it is given:
 * "corners" finds the bright quadrilateral (the document) in the input and gives x, y of its
 * top-left, top-right, bottom-right and bottom-left corners as fractions of the input (all -1 when
 * the input has no contrast); "classification" scores the labels of each output by the input's
 * mean red, green and blue, in turn, as shares that add up to 1.
 */
class Interpreter(model: ByteBuffer, @Suppress("UNUSED_PARAMETER") options: Options) {
    class Options {
        /**
         * The thread count is ignored in this stub; TensorFlow Lite uses it for inference.
         */
        fun setNumThreads(numThreads: Int) = this
        fun setCancellable(cancellable: Boolean) = this
    }

    private val spec = JSONObject(StandardCharsets.UTF_8.decode(model.duplicate().rewind()).toString())
    private val outputs = spec.optJSONArray("outputs")?.let { a -> List(a.length()) { a.getString(it) } } ?: listOf("corners")

    @Volatile
    private var cancelled = false

    val outputTensorCount get() = outputs.size

    fun getOutputTensor(index: Int) = Tensor("StatefulPartitionedCall:$index")

    /** Signature keys are listed sorted, as converters write them, not in tensor order. */
    fun getSignatureOutputs(signatureKey: String): Array<String> = outputs.sorted().toTypedArray()

    fun getOutputTensorFromSignature(outputName: String, signatureKey: String) = getOutputTensor(outputs.indexOf(outputName))

    /**
     * Works here without setCancellable(true), unlike TensorFlow Lite, which then throws.
     */
    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    /**
     * Does nothing in this stub, so later runs still work; TensorFlow Lite frees the model and
     * throws on later use.
     */
    fun close() {}

    fun run(input: Any?, output: Any) = runForMultipleInputsOutputs(arrayOf(input), mapOf(0 to output))

    fun runForMultipleInputsOutputs(inputs: Array<out Any?>, outputs: Map<Int, Any>) {
        check(!cancelled) { "Inference cancelled" }
        val floats = (inputs[0] as ByteBuffer).duplicate().order(ByteOrder.nativeOrder()).rewind().asFloatBuffer()
        val rgb = FloatArray(floats.remaining()).also { floats.get(it) }
        val max = rgb.maxOrNull() ?: 0f
        if (max > 1f) for (i in rgb.indices) rgb[i] /= 255f
        for ((index, output) in outputs) {
            require(index < outputTensorCount) { "No output $index" }
            @Suppress("UNCHECKED_CAST")
            val out = (output as Array<FloatArray>)[0]
            val result = if (spec.optString("task") == "corners") corners(rgb) else scores(rgb, out.size)
            result.copyInto(out)
        }
    }

    private fun corners(rgb: FloatArray): FloatArray {
        val n = rgb.size / 3
        val side = sqrt(n.toDouble()).toInt()
        val luma = FloatArray(n) { 0.299f * rgb[3 * it] + 0.587f * rgb[3 * it + 1] + 0.114f * rgb[3 * it + 2] }
        val lo = luma.minOrNull() ?: 0f
        val hi = luma.maxOrNull() ?: 0f
        if (hi - lo < 0.1f) return FloatArray(8) { -1f }
        val threshold = (lo + hi) / 2
        // extremes of x + y and x - y among the bright pixels: the corners of the bright region
        val best = IntArray(4) { -1 }
        val keys = intArrayOf(Int.MAX_VALUE, Int.MIN_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
        for (i in 0 until n) if (luma[i] > threshold) {
            val x = i % side
            val y = i / side
            val k = intArrayOf(x + y, x - y, x + y, x - y)
            for (c in 0 until 4) if ((c == 0 || c == 3) && k[c] < keys[c] || (c == 1 || c == 2) && k[c] > keys[c]) {
                keys[c] = k[c]
                best[c] = i
            }
        }
        val s = side.toFloat()
        fun x(c: Int, edge: Int) = (best[c] % side + edge) / s
        fun y(c: Int, edge: Int) = (best[c] / side + edge) / s
        return floatArrayOf(x(0, 0), y(0, 0), x(1, 1), y(1, 0), x(2, 1), y(2, 1), x(3, 0), y(3, 1))
    }

    private fun scores(rgb: FloatArray, labels: Int): FloatArray {
        val mean = FloatArray(3)
        for (i in rgb.indices) mean[i % 3] += rgb[i]
        val raw = FloatArray(labels) { mean[it % 3] + 1e-6f }
        val sum = raw.sum()
        return FloatArray(labels) { raw[it] / sum }
    }
}
