/*
 * Small geometry helpers used by the detection code.
 */
package ixrerex.detection

import android.graphics.PointF
import android.graphics.Rect
import kotlin.math.pow
import kotlin.math.sqrt

internal fun zeroRect(): Rect = Rect(0, 0, 0, 0)

/**
 * Each squared difference becomes a Float before summing; for example, (0,0) to (3,4) gives 5.
 */
internal fun PointF.distance(other: PointF): Float =
    sqrt(
        (other.x - x).toDouble().pow(2).toFloat() +
            (other.y - y).toDouble().pow(2).toFloat()
    )

internal fun PointF.copyPoint() = PointF(x, y)
