package com.ixrerex.commons.camera

import com.ixrerex.jvision.jvcorejava.swig.ImageSource

/**
 * One camera frame in preview coordinates, with when and how it was taken.
 */
class Frame(val imageSource: ImageSource, val metaData: MetaData) {
    /**
     * Timestamps are in nanoseconds; ExtractionClient samples the gaps between them to observe the
     * frame rate.
     */
    data class MetaData(val timestampNs: Long, val isPortrait: Boolean)
}

/**
 * The camera's preview size and the size of the surface that shows it.
 */
data class PreviewProperties(val preview: Size, val surface: Size)
