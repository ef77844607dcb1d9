package com.google.mlkit.vision.common

import android.graphics.Bitmap

/**
 * A stand-in for ML Kit's InputImage (see com.google.mlkit.vision.barcode.BarcodeScanning): a
 * bitmap and how far it is turned.
 */
class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
