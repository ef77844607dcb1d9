package ixrerex.detection

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.acos
import kotlin.math.pow

/**
 * Corner points of a detected document.
 */
class CornerPoints(
    val topLeft: PointF = PointF(0f, 0f),
    val topRight: PointF = PointF(0f, 0f),
    val bottomRight: PointF = PointF(0f, 0f),
    val bottomLeft: PointF = PointF(0f, 0f),
) {
    /**
     * Side lengths are computed once at construction from the current point values; mutating a
     * PointF afterwards leaves these lengths stale.
     */
    val leftLength = topLeft.distance(bottomLeft)
    val topLength = topLeft.distance(topRight)
    val rightLength = topRight.distance(bottomRight)
    val bottomLength = bottomLeft.distance(bottomRight)

    /**
     * Calculates the average corner distance between the two [CornerPoints].
     *
     * @param compareWith Distant [CornerPoints] to compare with.
     */
    fun averageCornerDistance(compareWith: CornerPoints): Float {
        return cornerDistances(compareWith).average().toFloat()
    }

    /**
     * Calculates the distances between each corner between the two [CornerPoints].
     *
     * @param compareWith Distant [CornerPoints] to compare with.
     */
    fun cornerDistances(compareWith: CornerPoints): List<Float> {
        return listOf(
            topLeft.distance(compareWith.topLeft),
            topRight.distance(compareWith.topRight),
            bottomLeft.distance(compareWith.bottomLeft),
            bottomRight.distance(compareWith.bottomRight),
        )
    }

    /**
     * Checks whether current [CornerPoints] is rectangular based on the angles
     * between corners.
     */
    fun isRectangular(): Boolean {
        val topLeftAngle = angleFromSides(
            sideA = leftLength,
            sideB = topLength,
            opposite = bottomLeft.distance(topRight)
        )
        val topRightAngle = angleFromSides(
            sideA = topLength,
            sideB = rightLength,
            opposite = topLeft.distance(bottomRight)
        )
        // The diagonal opposite the bottom-right corner is bottomLeft to topRight, the same one
        // used for the top-left angle.
        val bottomRightAngle = angleFromSides(
            sideA = rightLength,
            sideB = bottomLength,
            opposite = bottomLeft.distance(topRight)
        )
        // The four interior angles of a simple quadrilateral sum to 360, so the last angle is
        // derived rather than computed with another acos.
        val bottomLeftAngle = 360 - topLeftAngle - topRightAngle - bottomRightAngle
        val angles = listOf(
            topLeftAngle,
            topRightAngle,
            bottomRightAngle,
            bottomLeftAngle
        )
        // Allow a small deviation from a right angle.
        return angles.all {
            // Bounds are exclusive, so with a 4 degree tolerance an angle must lie strictly
            // between 86 and 94; a NaN angle from a zero-length side fails this check.
            it > (90 - MAX_ANGLE_DEVIATION) &&
                it < (90 + MAX_ANGLE_DEVIATION)
        }
    }

    /**
     * Checks whether current [CornerPoints] is "/degenerate/" meaning
     * all points are {x=0, y=0}
     */
    fun isDegenerate(): Boolean {
        return copyPoints().all { it.x == 0f && it.y == 0f }
    }

    /**
     * @return List of (shallow) copies of corner points
     */
    fun copyPoints(): List<PointF> {
        return listOf(
            topLeft.copyPoint(),
            topRight.copyPoint(),
            bottomRight.copyPoint(),
            bottomLeft.copyPoint(),
        )
    }

    /**
     * Checks fit of the current [CornerPoints] against an [extractionRect]. The bounding rect
     * of the corners, extended by the given margins, must lie inside the [extractionRect], and
     * the top side extended by [marginPercentHorizontal] must be at least
     * [MIN_PERC_OF_LANDROTRECT_SMALLER_SIDE] of the [extractionRect] width (portrait) or
     * height (landscape).
     *
     * @return 1 if the corners don't fit or the top side is larger than that extraction side,
     *     -1 if the top side is too small, otherwise 0.
     */
    fun checkFit(
        isPortrait: Boolean,
        extractionRect: Rect,
        marginPercentHorizontal: Float,
        marginPercentVertical: Float
    ): Int {
        // Each side of the bounding rect grows by half the margin percentage, so the full width
        // grows by the whole percentage, e.g. topLength 400 and margin 0.1 add 20 on the left and
        // 20 on the right.
        val boundingRect = getBoundingRect(
            horizontalMargin = topLength * (marginPercentHorizontal / 2),
            verticalMargin = leftLength * (marginPercentVertical / 2)
        )
        if (!extractionRect.contains(boundingRect)) {
            return 1
        }

        // Top side scaled by the full horizontal margin, matching the width added to the bounding
        // rect above, e.g. 400 * 1.1 = 440.
        val cornersLargerSide = topLength * (1 + marginPercentHorizontal)
        // Portrait compares against the extraction width, landscape against its height.
        val largerSide = (if (isPortrait) extractionRect.width() else extractionRect.height()).toDouble()

        // With a side of 1000 the accepted range is 650..1000, inclusive at both ends.
        val validThresholds = (largerSide * MIN_PERC_OF_LANDROTRECT_SMALLER_SIDE)..
            (largerSide * MAX_PERC_OF_LANDROTRECT_LARGER_SIDE)

        return when {
            cornersLargerSide in validThresholds -> 0
            cornersLargerSide < validThresholds.start -> -1
            else -> 1
        }
    }

    /**
     * Checks whether the opposite sides of the [this] [CornerPoints] are
     * equal by a [CORNER_DIST_IDENTIFY_DELTA] range.
     */
    fun hasEqualOppositeSides(): Boolean {
        // Exclusive on both ends, so a difference exactly at the tolerance is rejected.
        fun Float.fromTo(a: Double, b: Double): Boolean = a < this &&
            this < b

        // Each pair may differ by less than 10% of its mean, e.g. sides 100 and 109 (mean 104.5,
        // limit 10.45) pass, 100 and 112 do not.
        return (leftLength - rightLength).fromTo(
            -(leftLength + rightLength) / 2f * CORNER_DIST_IDENTIFY_DELTA,
            (leftLength + rightLength) / 2f * CORNER_DIST_IDENTIFY_DELTA,
        ) && (topLength - bottomLength).fromTo(
            -(topLength + bottomLength) / 2f * CORNER_DIST_IDENTIFY_DELTA,
            (topLength + bottomLength) / 2f * CORNER_DIST_IDENTIFY_DELTA,
        )
    }

    /**
     * Equality and hashing use only the four points; the derived lengths follow from them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CornerPoints) return false

        if (topLeft != other.topLeft) return false
        if (topRight != other.topRight) return false
        if (bottomRight != other.bottomRight) return false
        if (bottomLeft != other.bottomLeft) return false

        return true
    }

    override fun hashCode(): Int {
        var result = topLeft.hashCode()
        result = 31 * result + topRight.hashCode()
        result = 31 * result + bottomRight.hashCode()
        result = 31 * result + bottomLeft.hashCode()
        return result
    }

    override fun toString(): String =
        "CornerPoints(tL=$topLeft, tR=$topRight, bR=$bottomRight, bL=$bottomLeft)"

    /**
     * Law of cosines: the angle between sideA and sideB from the side opposite it. A zero side
     * divides by zero and yields NaN.
     */
    private fun angleFromSides(sideA: Float, sideB: Float, opposite: Float): Double {
        return Math.toDegrees(
            acos(
                (sideA.toDouble().pow(2) + sideB.toDouble().pow(2) - opposite.toDouble().pow(2)) /
                    (2.toDouble() * sideA * sideB)
            )
        )
    }

    /**
     * The rect is rounded outward so the integer Rect never ends up smaller than the float bounds.
     */
    private fun getBoundingRect(horizontalMargin: Float, verticalMargin: Float): Rect {
        val left = listOf(topLeft.x, bottomLeft.x, topRight.x, bottomRight.x)
        val top = listOf(topLeft.y, topRight.y, bottomRight.y, bottomLeft.y)
        val rect = RectF(
            left.min() - horizontalMargin,
            top.min() - verticalMargin,
            left.max() + horizontalMargin,
            top.max() + verticalMargin
        )
        return Rect().also {
            rect.roundOut(it)
        }
    }

    companion object {
        /** Minimum share of the relevant extraction side that the document's top side has to cover */
        private const val MIN_PERC_OF_LANDROTRECT_SMALLER_SIDE: Float = 0.65f

        /** Maximum share of the relevant extraction side that the document's top side may cover */
        private const val MAX_PERC_OF_LANDROTRECT_LARGER_SIDE = 1f

        /** The maximum difference in degrees of a corner angle from 90 degrees for a quadrilateral to count as rectangular. */
        private const val MAX_ANGLE_DEVIATION: Double = 4.0

        /** Allowed difference of opposite sides, relative to their average length */
        private const val CORNER_DIST_IDENTIFY_DELTA: Double = 0.1
    }
}
