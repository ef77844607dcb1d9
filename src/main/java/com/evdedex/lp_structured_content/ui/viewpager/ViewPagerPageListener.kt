/*
 * Forwards each ViewPager scroll event to an optional structured-content container, passing
 * position, fractional offset and pixel offset unchanged. Other page-change events keep
 * SimpleOnPageChangeListener's defaults.
 */
package com.evdedex.lp_structured_content.ui.viewpager

import androidx.viewpager.widget.ViewPager

import com.evdedex.lp_structured_content.ui.visitor.StructuredContentContainerOperations

class ViewPagerPageListener(private val mStructuredContentContainerOperations: StructuredContentContainerOperations?) :
    ViewPager.SimpleOnPageChangeListener() {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        // With a null container, only the superclass handles the scroll.
        mStructuredContentContainerOperations?.onCarouselScrolled(position, positionOffset, positionOffsetPixels)
    }

    companion object {
        private const val TAG = "ViewPagerPageListener"
    }
}
