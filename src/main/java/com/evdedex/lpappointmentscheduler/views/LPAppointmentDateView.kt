/*
 * Frame that inflates a one-day cell and shows the day of month of the Day given to setDate.
 * Callers style it with setActive, which turns a selected background on or off, and with
 * disableDate, which sets the inactive text color. Taps arrive through the listener placed on the
 * inner text. Equality and hashing go by calendar date, so two cells holding the same day compare
 * equal.
 */
package com.evdedex.lpappointmentscheduler.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.evdedex.lpappointmentscheduler.R
import com.evdedex.lpappointmentscheduler.databinding.LpAppointmentWeekDayLayoutBinding
import com.evdedex.lpappointmentscheduler.models.Day
import com.evdedex.lpappointmentscheduler.utils.AppointmentUtils

import java.util.Calendar

class LPAppointmentDateView
@JvmOverloads constructor
    (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    private val dayText: AppCompatTextView
    // Set only by setDate; equals and hashCode read it, so calling either before setDate throws.
    private lateinit var currentDay: Day

    init {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val binding = LpAppointmentWeekDayLayoutBinding.inflate(inflater, this, true)
        dayText = binding.dayOfMonthText
    }

    fun setDate(day: Day) {
        this.currentDay = day
        // A Day whose calendar falls on the 9th shows "9"; month and year are not displayed.
        dayText.text = day.calendarDay[Calendar.DAY_OF_MONTH].toString()
    }

    fun disableDate(){
        dayText.setTextColor(ContextCompat.getColor(this@LPAppointmentDateView.context, R.color.lp_appointment_week_day_inactive_text_color))
    }

    fun setClickListener(listener: View.OnClickListener) {
        dayText.setOnClickListener(listener)
    }

    fun setActive(isActive: Boolean) {
        dayText.background = if (isActive) {
            context.getDrawable(R.drawable.lp_selected_appointment_date_bg)
        } else {
            null
        }
    }

    override fun equals(other: Any?): Boolean {
        // Requires an exact class match, so an instance of a subclass is never equal to this view.
        if (other != null && other::class == LPAppointmentDateView::class) {
            return AppointmentUtils.hasSameDate(currentDay.calendarDay, (other as LPAppointmentDateView).currentDay.calendarDay)
        }
        return false
    }


    // Uses the date fields that equals compares, so views equal by date hash alike.
    override fun hashCode(): Int {
        var result = currentDay.calendarDay[Calendar.YEAR]
        result = 31 * result + currentDay.calendarDay[Calendar.MONTH]
        result = 31 * result + currentDay.calendarDay[Calendar.DAY_OF_MONTH]
        return result
    }
}
