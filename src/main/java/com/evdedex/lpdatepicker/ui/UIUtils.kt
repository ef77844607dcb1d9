package com.evdedex.lpdatepicker.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

import com.evdedex.lpdatepicker.CalendarUtils

import java.util.Locale

/**
 * A singleton class that provides utility functions for changing text view font.
 */
object UIUtils {

    /**
     * Changes the font of the given text view to the font specified in the attribute set.
     *
     * @param textView   The text view to change the font of.
     * @param context    The context of the application.
     * @param attrs      The attribute set that defines the font.
     * @param customViewResId The resource ID of the custom view in the attribute set.
     * @param customViewFontAttributeResId The resource ID of the font attribute in the attribute set.
     */
    fun changeCustomTextViewFont(
        textView: TextView,
        context: Context,
        attrs: AttributeSet?,
        customViewResId: IntArray,
        customViewFontAttributeResId: Int
    ) {
        // Default style attribute and resource are both 0, so only values written directly in the
        // XML or the theme are read.
        val typedArray = context.theme.obtainStyledAttributes(attrs, customViewResId, 0, 0)
        var fontName: String? = null
        try {
            // Get font value
            fontName = typedArray.getString(customViewFontAttributeResId)
        } finally {
            // Recycled in finally so the TypedArray is returned even if getString throws; fontName
            // is read before this point.
            typedArray.recycle()
        }
        // Set font within the view.
        if (!textView.isInEditMode && !fontName.isNullOrEmpty()) {
            try {
                val locale: Locale = CalendarUtils.getLocale(context)
                val fontRequested = fontName.lowercase(locale)
                // A dot marks a file name such as "fonts/a.ttf", loaded from assets; otherwise the
                // name is treated as a system family. The lowercase copy is used only for this
                // check.
                val customFont: Typeface = if (fontRequested.contains(".")) {
                    Typeface.createFromAsset(context.assets, fontName)
                } else {
                    Typeface.create(fontName, textView.typeface.style)
                }
                // Any failure, such as a missing asset, is swallowed and the view keeps its
                // current typeface.
                textView.setTypeface(customFont, textView.typeface.style)
            } catch (ignored: Exception) {
                //do nothing.
            }
        }
    }
}
