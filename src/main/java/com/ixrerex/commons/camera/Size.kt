package com.ixrerex.commons.camera

import android.graphics.Rect
import java.io.Serializable

/**
 * Describes the width and the height of a certain entity.
 */
data class Size(
        /** The width of the entity */
        var width: Int,

        /** The height of the entity */
        var height: Int) : Serializable {

    /**
     * Returns true if both the width and the height are equal to 0.
     */
    fun isEmpty(): Boolean {
        // A size like 0x5 is not empty, because both dimensions must be zero.
        return width == 0 && height == 0
    }

    /**
     * Converts this object to a [Rect]
     */
    fun toRect(): Rect {
        // The rectangle is anchored at the origin, so right equals width and bottom equals height.
        return Rect(0, 0, width, height)
    }


    companion object
}
