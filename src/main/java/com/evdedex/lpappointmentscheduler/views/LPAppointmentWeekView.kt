/*
 * Horizontal week strip. initViews inflates a ViewPager, gives it an LPAppointmentWeekViewAdapter
 * built over the stored LPAppointmentInfo, and registers a page listener. While pages scroll, the
 * first day of the week under the pager is formatted and pushed to the view model as the week
 * label. When a day is picked, this view, acting as the adapter's LPAppointmentWeekInterface
 * callback, formats that day three ways and passes the results to the view model. initViews must
 * run before any scrolling or selection, because both paths read the lateinit fields it sets.
 */
package com.evdedex.lpappointmentscheduler.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import com.evdedex.lpappointmentscheduler.R
import com.evdedex.lpappointmentscheduler.adapters.LPAppointmentWeekViewAdapter
import com.evdedex.lpappointmentscheduler.logger.LPAppointmentLog
import com.evdedex.lpappointmentscheduler.models.AppointmentSchedulerViewModel
import com.evdedex.lpappointmentscheduler.models.Day
import com.evdedex.lpappointmentscheduler.models.LPAppointmentInfo
import com.evdedex.lpappointmentscheduler.utils.AppointmentUtils

internal class LPAppointmentWeekView : LinearLayout, LPAppointmentWeekInterface {
    private val TAG = "LPAppointmentWeekView"
    private val isRightToLeft = resources.getBoolean(R.bool.lp_appointment_is_right_to_left)

    private lateinit var appointmentWeekViewAdapter: LPAppointmentWeekViewAdapter

    private lateinit var weekDaysViewPager: ViewPager

    private lateinit var lpAppointmentInfo: LPAppointmentInfo

    private lateinit var viewModel: AppointmentSchedulerViewModel

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    fun initViews(
        context: Context,
        viewModel: AppointmentSchedulerViewModel,
        lpAppointmentInfo: LPAppointmentInfo?
    ) {
        // A null argument leaves the field as it was. On a first call with null, building the
        // adapter below reads an uninitialized lateinit field and throws.
        if (lpAppointmentInfo != null) {
            this.lpAppointmentInfo = lpAppointmentInfo
        }
        this.viewModel = viewModel
        LayoutInflater.from(context)
            .inflate(R.layout.lp_appointment_week_days_container_layout, this, true)
        weekDaysViewPager = findViewById(R.id.weekDaysViewPager)
        // Mirrors the pager horizontally when the right-to-left resource flag is set.
        if (isRightToLeft) weekDaysViewPager.rotationY = 180F
        appointmentWeekViewAdapter =
            LPAppointmentWeekViewAdapter(context, this.lpAppointmentInfo, this)
        weekDaysViewPager.adapter = appointmentWeekViewAdapter
        setPageChangeListener()
    }

    private fun setPageChangeListener() {
        weekDaysViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                //нет дейстий - пустая заглушка
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Runs on every scroll frame. Position is the leftmost page shown, so mid-swipe
                // from week 2 to week 3 the label keeps week 2's first day until the pager settles
                // on page 3.
                viewModel.setWeekDate(
                    AppointmentUtils.getDateText(
                        (lpAppointmentInfo.visibleWeeks[position]).days[0].calendarDay,
                        context.resources.getString(R.string.lp_appointment_week_date_format),
                        context
                    )
                )
            }

            override fun onPageSelected(position: Int) {
            }
        })
    }

    override fun onDateSelected(day: Day, dateView: LPAppointmentDateView) {
        val headerDateText = AppointmentUtils.getDateText(
            day.calendarDay,
            context.resources.getString(R.string.lp_appointment_header_date_format),
            context
        )
        // Sends the header, week and available-date formats of the same day, in that order; only
        // the header text is logged.
        viewModel.onDateSelected(
            headerDateText,
            AppointmentUtils.getDateText(
                day.calendarDay,
                context.resources.getString(R.string.lp_appointment_week_date_format),
                context
            ),
            AppointmentUtils.getDateText(
                day.calendarDay,
                context.resources.getString(R.string.lp_appointment_available_date_format),
                context
            )
        )
        LPAppointmentLog.i(
            TAG,
            "onDateSelected: " + headerDateText
        )
    }
}
