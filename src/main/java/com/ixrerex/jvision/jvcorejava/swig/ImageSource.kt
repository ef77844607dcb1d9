package com.ixrerex.jvision.jvcorejava.swig

/**
 * An image of the vision pipeline: a camera frame as NV21 bytes ([yuv]) or an RGB image as ARGB
 * ints ([rgb]), row by row. [delete] frees the pixels.
 */
@Suppress("FunctionName")
class ImageSource(private val width: Int, private val height: Int, yuv: ByteArray? = null, rgb: IntArray? = null) {
    var yuv = yuv
        private set
    var rgb = rgb
        private set

    fun Width() = width
    fun Height() = height

    /**
     * Width and height stay, so callers must check yuv and rgb for null after this.
     */
    fun delete() {
        yuv = null
        rgb = null
    }
}
