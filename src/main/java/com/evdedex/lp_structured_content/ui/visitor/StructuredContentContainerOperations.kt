/*
 * Callbacks a structured-content container exposes for image loading, load completion of content
 * and quick replies, and carousel scrolling.
 */
package com.evdedex.lp_structured_content.ui.visitor

import android.widget.ImageView

interface StructuredContentContainerOperations {
    fun startImageLoading(imageView: ImageView, imageUrl: String)
    fun onStructuredContentLoaded()
    fun onCarouselScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
    fun onQuickRepliesLoaded()
}
