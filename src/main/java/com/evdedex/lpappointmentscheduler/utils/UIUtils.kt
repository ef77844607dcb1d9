/*
 * Applies a font named by a custom view attribute to a TextView. The name comes from the styled
 * attributes and is loaded either as an asset file or as a font family.
 */
package com.evdedex.lpappointmentscheduler.utils

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

object UIUtils {

    fun changeCustomTextViewFont(textView: TextView, context: Context, attrs: AttributeSet?, customViewResId: IntArray, customViewFontAttributeResId: Int) {
        var fontName: String? = null
        // The array is recycled in the finally block, even when reading the attribute throws.
        val attributeArray = context.theme.obtainStyledAttributes(attrs, customViewResId, 0, 0)
        try {
            fontName = attributeArray.getString(customViewFontAttributeResId)
        } finally {
            attributeArray.recycle()
        }
        // In layout preview, or when the attribute is absent or empty, the view keeps its current
        // font.
        if (textView.isInEditMode || TextUtils.isEmpty(fontName)) return
        try {
            var typeface: Typeface? = null
            // A name with an extension is an asset file, otherwise a font family
            if (fontName!!.toLowerCase(AppointmentUtils.getLocale(context)).contains(".")) {
                typeface = Typeface.createFromAsset(context.assets, fontName)
            } else {
                val baseTypeface = textView.typeface
                // Creating by family name keeps the bold or italic style of the view's current
                // typeface.
                typeface = Typeface.create(fontName, baseTypeface.style)
            }
            // Any exception during loading, such as a missing asset, is caught, and the view keeps
            // its previous font.
            textView.setTypeface(typeface, textView.typeface!!.style)
        } catch (ex: Exception) {
        }
    }

}
