package com.ixrerex.core.extraction

import android.graphics.PointF
import java.util.concurrent.atomic.AtomicInteger

/**
 * One update an extraction client publishes: a state id of [ExtractionUpdateState] and its data.
 */
interface ExtractionUpdateInterface<T> {
    val state: Int
    val data: T

    companion object {
        fun <T> build(state: Int, data: T): ExtractionUpdateInterface<T> = object : ExtractionUpdateInterface<T> {
            override val state = state
            override val data = data
            // Ids beyond the base states print as plain numbers.
            override fun toString() = "${ExtractionUpdateState.names[state] ?: state}: $data"
        }

        /** Corner points, and an empty list when there are none. */
        fun build(state: Int, corners: List<PointF>) = build<List<PointF>>(state, corners)
    }
}

/**
 * State ids of extraction updates; subclasses take further ids from the same counter.
 */
open class ExtractionUpdateState {
    companion object {
        /**
         * Subclasses draw from this same counter, so their ids never collide with these.
         */
        @JvmStatic
        protected val id = AtomicInteger()
        /**
         * Values follow declaration order, from 0 for centerId to 7 for fallback; the names below
         * must keep that order.
         */
        val centerId = id.getAndIncrement()
        val moveCloser = id.getAndIncrement()
        val tooClose = id.getAndIncrement()
        val holdStraight = id.getAndIncrement()
        val holdStill = id.getAndIncrement()
        val shotTaken = id.getAndIncrement()
        val saveImage = id.getAndIncrement()
        val fallback = id.getAndIncrement()
        internal val names = listOf("centerId", "moveCloser", "tooClose", "holdStraight", "holdStill", "shotTaken", "saveImage", "fallback")
            .withIndex().associate { it.index to it.value }
    }
}
