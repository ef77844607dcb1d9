/*
 * Runs an ML Kit barcode scanner over camera frames and gathers unique raw barcodes into a buffer
 * that is published as the extraction result. configure builds the scanner from a
 * PhysicalIdScanPartModel and init clears the buffer. process turns each frame into a bitmap and
 * hands it to the scanner, whose asynchronous listeners call handleBarcodes to merge results and
 * publish updates. A lock guards the scanner between scanning and destroy, and shouldFeed accepts
 * frames only while a scanner exists.
 */
package ixrerex.barcode_vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.ixrerex.commons.camera.CameraUtils
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.log.Log
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.SelectionModel
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.jvision.jvcorejava.swig.ImageSource

internal class BarcodeExtractionClient(context: Context) : ExtractionClient(context) {

    /**
     * Entries build up across frames until init clears them.
     */
    val barcodeBuffer = BarcodeEntriesModel()
    var selectionModel: SelectionModel? = null
    var lock = Any()
    var scanner: BarcodeScanner? = null

    init {
        isCenterCropExtractionArea = true
    }

    override fun configure(dataManager: DataManager, configurationModel: StaticModel) {
        super.configure(dataManager, configurationModel)
        try {
            // Reconfiguring closes any previous scanner before a new one is built.
            if (scanner != null) destroy()
            if (configurationModel is PhysicalIdScanPartModel) {
                selectionModel = configurationModel.selectionModel
                // barcodeFormats[0] is always passed first. For a sub-extraction, copyOfRange(1,
                // 2) on [PDF417, QR] gives [QR], so only PDF417 and QR are scanned. Otherwise
                // every format is scanned.
                val formats = if (isSubExtraction) {
                    BarcodeConstants.barcodeFormats.copyOfRange(
                        1,
                        BarcodeConstants.barcodeFormats.size
                    )
                } else intArrayOf(Barcode.FORMAT_ALL_FORMATS)
                val scannerOpts =
                    BarcodeScannerOptions.Builder().setBarcodeFormats(
                        BarcodeConstants.barcodeFormats[0],
                        *formats
                    ).build()
                scanner = BarcodeScanning.getClient(scannerOpts)
            } else {
                // This is caught below, so a wrong model type marks the client unconfigured
                // instead of propagating.
                throw IllegalArgumentException("Configuration model should be an instance of ScanPartModel")
            }
        } catch (e: Exception) {
            Log.printStackTrace(e)
            isConfigured = false
        }
    }

    override fun destroy() {
        super.destroy()
        // Holding the lock stops the scanner from being closed while process is submitting a frame
        // to it.
        synchronized(lock) {
            scanner?.close()
            scanner = null
        }
    }

    override fun init() {
        super.init()
        barcodeBuffer.barcodeEntries.clear()
    }

    override fun process(
        imageSource: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        extractionArea: Rect
    ) {
        var res = false
        try {
            val bitmap =
                CameraUtils.yuv2bitmap(
                    imageSource,
                    previewProperties,
                    metaData,
                    extractionArea,
                    -1
                )
            // A frame that cannot be converted yields no result.
            if (bitmap == null) {
                isResult = false
            } else {
                val img = InputImage.fromBitmap(bitmap, 0)
                synchronized(lock) {
                    scanner?.also { scanner ->
                        val task = scanner.process(img)
                        // These listeners run after process returns. The complete listener runs
                        // after success or failure: it deletes the frame and reports res, which
                        // stays false unless the success listener set it.
                        task?.addOnSuccessListener { barcodes ->
                            res = handleBarcodes(barcodes, bitmap)
                        }?.addOnFailureListener { e ->
                            Log.d(BarcodeConstants.logTag, "Barcode scanner failed: ${e.localizedMessage}")
                            imageSource.delete()
                            bitmap.recycle()
                            isResult = false
                        }?.addOnCompleteListener {
                            imageSource.delete()
                            isResult = res
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception in conversion or submission makes the frame count as no result.
            Log.e(BarcodeConstants.logTag, e)
            isResult = false
        }
    }

    override fun shouldFeed() = scanner != null

    /**
     * Returns !isSubExtraction whenever the list is non-empty, even if every barcode was a
     * duplicate or lacked raw bytes. The buffer is published each time.
     */
    fun handleBarcodes(barcodes: List<Barcode>, bitmap: Bitmap): Boolean {
        try {
            // No barcodes means no result and no update is published, and the bitmap is recycled.
            if (barcodes.isEmpty()) {
                bitmap.recycle()
                return false
            }
            for (barcode in barcodes) {
                // Barcodes without raw bytes are skipped.
                val rawData = barcode.rawBytes ?: continue // Only consider raw data
                val barcodeData = Pair(formatName(barcode.format), rawData)

                // Avoid adding duplicates to the buffer
                if (!barcodeBuffer.barcodeEntries.any {
                        // Arrays are compared by content, because == on ByteArray compares
                        // identity.
                        it.first == barcodeData.first &&
                                it.second.contentEquals(barcodeData.second)
                    }) {
                    barcodeBuffer.barcodeEntries.add(barcodeData)
                }
            }
            Log.d("Barcodes found: ${barcodeBuffer.barcodeEntries.size}")
        } catch (e: Exception) {
            // On an exception, nothing is published.
            return false
        }
        System.gc()
        // In the main extraction the bitmap is handed on in the saveImage update instead of being
        // recycled here. A sub-extraction recycles it at once.
        if (!isSubExtraction) {
            publishUpdate(
                ExtractionUpdateInterface.build(
                    ExtractionUpdateState.shotTaken,
                    extractionFrameData
                )
            )
            publishUpdate(ExtractionUpdateInterface.build(ExtractionUpdateState.saveImage, bitmap))
        } else {
            bitmap.recycle()
        }
        // The whole buffer is published, including entries from earlier frames.
        publishResult(barcodeBuffer)

        // A sub-extraction never reports a result from here, even when barcodes were found.
        return !isSubExtraction
    }

    /**
     * Any format other than PDF417 or QR maps to "UNKNOWN". Only the main extraction scans such
     * formats.
     */
    fun formatName(format: Int) = when (format) {
        Barcode.FORMAT_PDF417 -> "PDF417"
        Barcode.FORMAT_QR_CODE -> "QR"
        else -> "UNKNOWN"
    }
}
