/*
 * Linear layout that inflates a row of week-day title cells and fills them with day names from
 * AppointmentUtils, shifted by AppointmentUtils.weekOffset. Each constructor calls initViews, so
 * the labels are set once, at construction.
 */
package com.evdedex.lpappointmentscheduler.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.evdedex.lpappointmentscheduler.R
import com.evdedex.lpappointmentscheduler.logger.LPAppointmentLog
import com.evdedex.lpappointmentscheduler.utils.AppointmentUtils

class LPAppointmentWeekDayView : LinearLayout {

    private val isRightToLeft = resources.getBoolean(R.bool.lp_appointment_is_right_to_left)

    constructor(context: Context) : super(context) {
        initViews(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.lp_appointment_calendar_week_days_layout, this, true) as LinearLayout
        val titleLayout: LinearLayout = view.findViewById(R.id.llTitleWeekContainer)
        val dayOfWeeks: List<String> = AppointmentUtils.getDayOfWeekNameList(context)
        LPAppointmentLog.d("LPAppointmentWeekDayView", "Setting week day titles (S, M, T....")
        // Expects the title container to hold seven children; a missing child or one that is not
        // an AppCompatTextView is logged and left unchanged.
        for (index in 0..6) {
            val child = titleLayout.getChildAt(index)
            if (child is AppCompatTextView) {
                // The modulo wraps the shifted index: with weekOffset 1, index 6 gives (6 + 1) % 7
                // = 0, the first name in the list.
                child.text = dayOfWeeks[(index + AppointmentUtils.weekOffset) % 7]
            } else {
                LPAppointmentLog.e("LPAppointmentWeekDayView", "Failed to set week day title.Child element is not of type AppCompatTextView")
            }
        }
    }
}
