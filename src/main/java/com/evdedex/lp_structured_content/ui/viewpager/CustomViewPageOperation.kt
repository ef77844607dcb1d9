/*
 * Defines a single callback for loading an image URL into an ImageView.
 */
package com.evdedex.lp_structured_content.ui.viewpager

import android.widget.ImageView

interface CustomViewPageOperation {

    fun loadImage(imageView: ImageView, imageUrl: String)
}
