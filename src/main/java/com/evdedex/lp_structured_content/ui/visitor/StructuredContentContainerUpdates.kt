package com.evdedex.lp_structured_content.ui.visitor

/**
 * Asks the owner of the structured content container to resize it.
 */
interface StructuredContentContainerUpdates {
    /**
     * The visitor passes 1f each time it builds a carousel.
     */
    fun onChangeContainerSize(percent: Float)
}
