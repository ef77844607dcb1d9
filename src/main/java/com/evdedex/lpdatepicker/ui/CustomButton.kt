package com.evdedex.lpdatepicker.ui

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.evdedex.lpdatepicker.R

/**
 * A custom button class that extends AppCompatButton and supports custom fonts.
 *
 * @param context The context for the custom button.
 * @param attrs The attributes that define the custom button view.
 * @param defStyleAttr The default style attribute of the custom button.
 */
class CustomButton : AppCompatButton {

    /**
     * Creates a new instance of the CustomButton class.
     *
     * @param context The context for the custom button.
     */
    constructor(context: Context) : super(context)

    /**
     * Creates a new instance of the CustomButton class.
     *
     * @param context The context for the custom button.
     * @param attrs The attributes that define the custom button view.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Inflated from XML, so the font_name attribute may be set; the one-argument constructor
        // skips this because it has no attributes to read.
        applyCustomFont(context, attrs)
    }

    /**
     * Creates a new instance of the CustomButton class.
     *
     * @param context The context for the custom button.
     * @param attrs The attributes that define the custom button view.
     * @param defStyleAttr The default style attribute of the custom button.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Calls the font lookup again rather than delegating to the two-argument constructor, so
        // defStyleAttr reaches the superclass unchanged.
        applyCustomFont(context, attrs)
    }

    /**
     * Applies a custom font to the custom button.
     *
     * @param context The context for the custom button.
     * @param attrs The attributes that define the custom button view.
     */
    private fun applyCustomFont(context: Context, attrs: AttributeSet?) {
        // Reads font_name through the CustomTextView styleable, so a button and a text view share
        // one XML attribute name.
        UIUtils.changeCustomTextViewFont(
            this,
            context,
            attrs,
            R.styleable.CustomTextView,
            R.styleable.CustomTextView_font_name
        )
    }
}
