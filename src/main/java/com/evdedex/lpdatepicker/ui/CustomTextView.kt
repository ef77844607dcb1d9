package com.evdedex.lpdatepicker.ui

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.evdedex.lpdatepicker.R

/**
 * A custom text view class that extends AppCompatTextView and supports custom fonts.
 *
 * @param context The context for the custom text view.
 * @param attrs The attributes that define the custom text view view.
 * @param defStyleAttr The default style attribute of the custom text view.
 */

class CustomTextView : AppCompatTextView {

    /**
     * Creates a new instance of the CustomTextView class.
     *
     * @param context The context for the custom text view.
     */

    constructor(context: Context) : super(context)

    /**
     * Creates a new instance of the CustomTextView class.
     *
     * @param context The context for the custom text view.
     * @param attrs The attributes that define the custom text view view.
     */

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Only constructors that receive an AttributeSet apply a font; a view built in code keeps
        // the default typeface.
        applyCustomFont(context, attrs)
    }

    /**
     * Creates a new instance of the CustomTextView class.
     *
     * @param context The context for the custom text view.
     * @param attrs The attributes that define the custom text view.
     * @param defStyleAttr The default style attribute of the custom text view.
     */

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Repeats the font lookup instead of chaining constructors, so defStyleAttr is passed to
        // AppCompatTextView as given.
        applyCustomFont(context, attrs)
    }

    /**
     * Applies a custom font to the custom text view.
     *
     * @param context The context for the custom text view.
     * @param attrs The attributes that define the custom text view view.
     */

    private fun applyCustomFont(context: Context, attrs: AttributeSet?) {
        // Shares the CustomTextView styleable with CustomButton; changing the attribute name
        // changes both views.
        UIUtils.changeCustomTextViewFont(
            this,
            context,
            attrs,
            R.styleable.CustomTextView,
            R.styleable.CustomTextView_font_name
        )
    }
}
