/*
 * Button that, when built from XML attributes, reads a font name from the CustomTextView styleable
 * and hands itself to UIUtils to apply that font. Both attribute-taking constructors go through
 * applyCustomFont, while the code-only constructor keeps the default typeface.
 */
package com.evdedex.lpappointmentscheduler.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.evdedex.lpappointmentscheduler.R
import com.evdedex.lpappointmentscheduler.utils.UIUtils

@SuppressLint("AppCompatCustomView")
internal class CustomButton : AppCompatButton {

    /**
     * Built without attributes, so no font is looked up.
     */
    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyCustomFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyCustomFont(context, attrs)
    }


    private fun applyCustomFont(context: Context, attrs: AttributeSet?) {
        UIUtils.changeCustomTextViewFont(this, context, attrs, R.styleable.CustomTextView, R.styleable.CustomTextView_font_name)
    }
}
