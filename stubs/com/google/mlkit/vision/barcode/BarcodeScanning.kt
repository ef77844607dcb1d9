/*
 * Decodes each image's bitmap with ZXing on one background thread and returns a Task of the
 * barcodes found in the requested formats. It ignores the image's rotationDegrees, unlike ML Kit,
 * which uses that value to turn the image upright before detecting.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A stand-in for ML Kit barcode scanning, whose native detector can't load on the JVM: the scanner
 * hands each image to ZXing and answers with a Task of the barcodes found, of the formats asked for.
 */
object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingScanner(options.formats)
}

class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        private var formats = 0
        /** FORMAT_ALL_FORMATS among them asks for every format. */
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
            formats = if (format == Barcode.FORMAT_ALL_FORMATS || Barcode.FORMAT_ALL_FORMATS in moreFormats) 0 else moreFormats.fold(format) { a, b -> a or b }
        }
        fun build() = BarcodeScannerOptions(formats)
    }
}

interface BarcodeScanner : AutoCloseable {
    fun process(image: InputImage): Task<List<Barcode>>
    override fun close()
}

private class ZxingScanner(formats: Int) : BarcodeScanner {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val zxing = mapOf(
        Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
        Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93, Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
        Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
        Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8, Barcode.FORMAT_ITF to BarcodeFormat.ITF,
        Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
        Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E, Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
        Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC
    )
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to zxing.filterKeys { formats == Barcode.FORMAT_ALL_FORMATS || formats and it != 0 }.values.toList(),
        DecodeHintType.TRY_HARDER to true
    )

    override fun process(image: InputImage): Task<List<Barcode>> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return Tasks.call(executor) {
            val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
            val results = try {
                GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(source, hints)
            } catch (e: NotFoundException) {
                emptyArray()
            }
            results.map { r -> Barcode(zxing.entries.first { it.value == r.barcodeFormat }.key, r.text.toByteArray()) }
        }
    }

    override fun close() = executor.shutdown()
}
