/*
 * Loads a TensorFlow Lite model from an encrypted CDN entry and builds a cancellable interpreter
 * plus a direct input buffer sized for one RGB float image. The companion factory picks the
 * subclass from the entry's type string. Subclasses fill the buffer from a bitmap through
 * fillInputBuffer, which calls putPixel once per pixel, and then run the interpreter in
 * runInference. cancel sets flags and stops a running inference, while close releases the
 * interpreter; after either call, isReady is false.
 */
package ixrerex.detection

import android.graphics.Bitmap
import android.os.SystemClock
import com.ixrerex.commons.log.Log
import com.ixrerex.core.cdn.CDNEncryptedEntry
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import org.tensorflow.lite.Interpreter

/**
 * Classifier framework for classification and detection on bitmaps using a TensorFlow Lite interpreter.
 */
abstract class Classifier(
    cdnEncryptedEntry: CDNEncryptedEntry,
    numThreads: Int,
    inputImageSizeX: Int,
    inputImageSizeY: Int,
    modelInitTimeoutInMs: Long
) {

    /** Model loaded from the encrypted CDN entry.  */
    val modelBuffer: ByteBuffer

    private val options: Interpreter.Options = Interpreter.Options()

    /**
     * Nothing here clears cancelled after the constructor, so once cancel runs the classifier
     * stays unready.
     */
    val isReady: Boolean
        get() = interpreter != null && !cancelled.get()

    /**
     * Type of device to be used
     */
    enum class Device {
        CPU
    }

    /** An immutable result returned by a Classifier describing what was recognized.  */
    class Recognition(
        /**
         * A unique identifier for what has been recognized. Specific to the class, not the instance
         * of the object.
         */
        val id: String,
        /** Display name for the recognition.  */
        val title: String = "unknown",
        /**
         * A sortable score for how good the recognition is relative to others. Higher should be better.
         */
        val confidence: Float,
    ) {
        override fun toString(): String {
            return "Recognition(id='$id', title='$title', confidence=$confidence)"
        }
    }

    val inputWidth: Int
    val inputHeight: Int
    var inputBuffer: ByteBuffer? = null
    var pixels: IntArray = IntArray(inputImageSizeX * inputImageSizeY)
    var cancelled: AtomicBoolean = AtomicBoolean(false)

    /** Holds tflite interpreter  */
    var interpreter: Interpreter? = null

    var normalize: Boolean = true

    val bytesPerChannel: Int = 4

    abstract val taskType: Task

    abstract fun runInference()

    companion object {
        private var tag: String = "a"

        @Throws(IOException::class)
        fun create(cdnEncryptedEntry: CDNEncryptedEntry, numThreads: Int, modelInitTimeoutInMs: Long): Classifier {

            Log.i(tag, "creating classifier with model ${cdnEncryptedEntry.name} for type ${cdnEncryptedEntry.type}")

            // An unknown type throws IOException instead of returning null; docfinderModel entries
            // always get a 224x224 input.
            return when (cdnEncryptedEntry.type) {
                "docfinderModel" -> {

                    CornerDetectionClassifier(
                        cdnEncryptedEntry,
                        numThreads = numThreads,
                        inputImageSizeX = 224,
                        inputImageSizeY = 224,
                        modelInitTimeout = modelInitTimeoutInMs
                    )
                }
                "classifierOnDeviceV2" -> {
                    DocumentClassifier(
                        cdnEncryptedEntry,
                        numThreads = numThreads,
                        modelInitTimeout = modelInitTimeoutInMs
                    )
                }
                else -> throw IOException("Unknown model ${cdnEncryptedEntry.name}")
            }
        }
    }

    init {
        this.inputWidth = inputImageSizeX
        this.inputHeight = inputImageSizeY
        modelBuffer = cdnEncryptedEntry.load(modelInitTimeoutInMs)
        options.setNumThreads(numThreads)
        // Without this, the setCancelled call in cancel would not take effect.
        options.setCancellable(true)
        cancelled.set(false)
        val start = System.currentTimeMillis()
        interpreter = Interpreter(modelBuffer, options)
        val end = System.currentTimeMillis()
        Log.d(tag, "Initializing interpreter took ${end - start}ms")
        
        // Holds one image of three float channels per pixel; for 224x224 that is 224*224*3*4 =
        // 602112 bytes.
        inputBuffer =
            ByteBuffer.allocateDirect(1 *
                    inputWidth *
                    inputHeight *
                    3 * // colors
                    bytesPerChannel
            )
        inputBuffer!!.order(ByteOrder.nativeOrder())
        pixels = IntArray(inputWidth * inputHeight)
    }

    fun cancel() {
        Log.d(tag, "Classifier cancel executed")
        cancelled.set(true)
        // Not synchronized, so it can run while recognize holds the lock and abort the inference
        // in progress.
        interpreter?.setCancelled(true)
    }

    @Synchronized
    fun close() {
        Log.d(tag, "Classifier destroy executed")
        interpreter?.close()
        // Setting the reference to null makes isReady false and turns later interpreter?. calls
        // into no-ops.
        interpreter = null
    }

    /**
     * Fills [inputBuffer] with pixel values from the bitmap
     */
    fun fillInputBuffer(bitmap: Bitmap) {
        (inputBuffer as Buffer?)?.rewind()
        // The buffer was rewound just above, so each fill writes from position zero. getPixels
        // needs bitmap.width*bitmap.height slots, so the bitmap must not have more pixels than
        // inputWidth*inputHeight.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        var pixel = 0
        val startTime = SystemClock.uptimeMillis()
        // The pixels are read in the order they are stored in the array; the two loop bounds only
        // set the count. Each pixel adds 12 bytes, which fills the buffer exactly.
        for (i in 0 until inputWidth) {
            for (j in 0 until inputHeight) {
                val valPixel: Int = pixels[pixel++]
                putPixel(valPixel)
            }
        }
        val endTime = SystemClock.uptimeMillis()
        Log.v(tag, "Timecost to put values into ByteBuffer: ${endTime - startTime}")
    }

    /**
     * Puts pixel into inputBuffer
     */
    fun putPixel(pixel: Int) {
        // Takes red, green and blue from the ARGB int and drops alpha. With normalize on, red 0x80
        // = 128 becomes 128/255 ≈ 0.502; with it off, each channel stays in 0..255 as a float.
        val max = if (normalize) { 255.0f } else { 1.0f }
        inputBuffer?.apply {
            putFloat(pixel.shr(16).and(0xFF) / max)
            putFloat(pixel.shr(8).and(0xFF) / max)
            putFloat(pixel.and(0xFF) / max)
        }
    }

    enum class Task {
        CORNER_DETECTION,
        CLASSIFICATION
    }

}
