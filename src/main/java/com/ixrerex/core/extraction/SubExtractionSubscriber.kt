/*
 * Acts as a subscriber that keeps only the latest result, update and error from an extraction.
 * mergeWith then hands the stored result to the supplied merge function, and clear resets all
 * three between uses.
 */
package com.ixrerex.core.extraction

import android.graphics.Bitmap

import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.model.SubscriberWithUpdate

internal class SubExtractionSubscriber(
    private val mergeResults: (StaticModel, StaticModel?) -> StaticModel
) : SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel> {
    var result: StaticModel? = null
    var update: ExtractionUpdateInterface<*>? = null
    var error: Throwable? = null

    /**
     * If onResult has not been called since the last clear, result is null and the merge function
     * receives null as its second argument.
     */
    fun mergeWith(original: StaticModel): StaticModel =
        mergeResults(original, result)

    override fun onError(error: Throwable) {
        this.error = error
    }

    fun clear() {
        this.result = null
        this.update = null
        this.error = null
    }

    override fun onResult(result: StaticModel?) {
        this.result = result
    }

    override fun onUpdate(update: ExtractionUpdateInterface<*>) {
        // The update is stored before the bitmap is recycled, so a stored saveImage update points
        // at a recycled bitmap that must not be drawn.
        this.update = update

        // the captured bitmap is not needed here, release it right away
        when(update.state) {
            ExtractionUpdateState.saveImage -> (update.data  as Bitmap).recycle()
        }
    }
}
