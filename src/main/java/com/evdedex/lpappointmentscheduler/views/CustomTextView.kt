/*
 * Text view counterpart of CustomButton. Both attribute-taking constructors call applyCustomFont,
 * which passes this view, its attributes and the CustomTextView font_name index to
 * UIUtils.changeCustomTextViewFont; the code-only constructor skips that step and keeps the
 * default typeface.
 */
package com.evdedex.lpappointmentscheduler.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.evdedex.lpappointmentscheduler.R
import com.evdedex.lpappointmentscheduler.utils.UIUtils

@SuppressLint("AppCompatCustomView")
internal class CustomTextView : AppCompatTextView {

    /**
     * Built without attributes, so no font lookup happens.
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
