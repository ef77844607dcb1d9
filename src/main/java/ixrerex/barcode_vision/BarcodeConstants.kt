/*
 * Shared log tag, and barcode formats ordered PDF417 then QR.
 */
package ixrerex.barcode_vision

import com.google.mlkit.vision.barcode.common.Barcode

internal object BarcodeConstants {
    val logTag = "b"
    val barcodeFormats = intArrayOf(Barcode.FORMAT_PDF417, Barcode.FORMAT_QR_CODE)
}
