/*
 * Drives a ViewPager that shows one row of date views for each visible week, and keeps one
 * selected date across all pages. instantiateItem inflates the week layout and binds the n-th Day
 * to the n-th child. It wires clicks on active days to onDateClicked and disables inactive ones.
 * onDateClicked moves the active state from the old view to the new one and reports the choice
 * through the week interface. The first active day of week 0 is selected once, on its own, while
 * isFirstActiveDayOfFirstWeek is still true.
 */
package com.evdedex.lpappointmentscheduler.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter

import com.evdedex.lpappointmentscheduler.R
import com.evdedex.lpappointmentscheduler.databinding.LpAppointmentCalendarWeekLayoutBinding
import com.evdedex.lpappointmentscheduler.models.Day
import com.evdedex.lpappointmentscheduler.models.LPAppointmentInfo
import com.evdedex.lpappointmentscheduler.views.LPAppointmentDateView
import com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekInterface

class LPAppointmentWeekViewAdapter(
    private val context: Context,
    private val lpAppointmentInfo: LPAppointmentInfo?,
    private val lpAppointmentWeekInterface: LPAppointmentWeekInterface
) :
    PagerAdapter() {

    private var currentSelectedDay: LPAppointmentDateView? = null
    var isFirstActiveDayOfFirstWeek = true
    private val isRightToLeft = context.resources.getBoolean(R.bool.lp_appointment_is_right_to_left)

    /**
     * Throws when lpAppointmentInfo is null, because of the !! on the week list.
     */
    override fun getCount(): Int = lpAppointmentInfo?.visibleWeeks!!.size
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val weekDaysBinding =
            LpAppointmentCalendarWeekLayoutBinding.inflate(
                LayoutInflater.from(context)
            )
        val weekDaysLayout: LinearLayout = weekDaysBinding.weekDaysLayout

        if (isRightToLeft) {
            // Mirrors the whole row horizontally for right-to-left resources, so the first day
            // sits on the right.
            weekDaysLayout.rotationY = 180F
        }

        // The layout must have at least as many LPAppointmentDateView children as the week has
        // days. Otherwise getChildAt returns null and the cast throws.
        lpAppointmentInfo?.visibleWeeks?.get(position)?.days?.forEachIndexed { index, day ->
            val dateView = weekDaysLayout.getChildAt(index) as LPAppointmentDateView
            dateView.setDate(day)
            if (day.isActiveDay) {
                dateView.setClickListener {
                    onDateClicked(day, dateView)
                }
                if (position == 0 && isFirstActiveDayOfFirstWeek) {
                    isFirstActiveDayOfFirstWeek = false
                    onDateClicked(day, dateView)
                } else if (dateView == currentSelectedDay) {
                    onDateClicked(day, dateView)
                }
            } else {
                dateView.disableDate()
            }
        }
        collection.addView(weekDaysBinding.root)
        return weekDaysBinding.root
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    fun onDateClicked(day: Day, dateView: LPAppointmentDateView) {
        // Clearing the old view first keeps at most one date view active. currentSelectedDay is
        // null before the first selection.
        currentSelectedDay?.setActive(false)
        dateView.setActive(true)
        currentSelectedDay = dateView
        lpAppointmentWeekInterface.onDateSelected(day, dateView)
    }
}
