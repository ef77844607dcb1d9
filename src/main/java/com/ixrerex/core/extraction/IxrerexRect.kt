/*
 * Holds a rectangle's four integer edges, with helpers to derive width and height and to convert
 * it to an Android Rect or a JSON object.
 */
package com.ixrerex.core.extraction

import android.graphics.Rect

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * All edges default to 0, so IxrerexRect() is the empty rect that isEmpty detects.
 */
data class IxrerexRect(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0
) : Serializable {

    val isEmpty
        get() = left == 0 && top == 0 && right == 0 && bottom == 0

    /**
     * There is no ordering check, so an inverted rect gives a negative size: top 10 and bottom 4
     * yields -6.
     */
    fun height() = bottom - top

    fun width() = right - left

    fun toRect() = Rect(left, top, right, bottom)

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("left", left)
        .put("right", right)
        .put("top", top)
        .put("bottom", bottom)

}
