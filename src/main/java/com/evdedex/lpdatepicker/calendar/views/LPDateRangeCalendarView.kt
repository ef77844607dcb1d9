/*
 * Draws a fixed 6-by-7 grid of day cells under a header row and a weekday row. The range and month
 * setters store their value and call redraw, which recomputes each cell's date tag, text, enabled
 * state and colours from the shown month, the selection and the limits. Taps read the Calendar
 * kept in a cell's tag, update startDate and endDate and notify the calendar listener; the arrows
 * shift the month and notify the page listener.
 */
package com.evdedex.lpdatepicker.calendar.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evdedex.lpdatepicker.CalendarUtils
import com.evdedex.lpdatepicker.R
import com.evdedex.lpdatepicker.calendar.models.LPICalendarStyleAttributes.DateSelectionMode
import java.util.Calendar

/**
 * A month calendar paged with its previous/next arrows, limited to the visible month range. Days
 * outside the selectable range are disabled. A tap selects a day (SINGLE) or, in FREE_RANGE, a
 * first tap sets the start and a second tap on the same or a later day sets the end.
 */
class LPDateRangeCalendarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var startDate: Calendar? = null
        private set
    var endDate: Calendar? = null
        private set

    /**
     * Normalised to midnight on the 1st, so month comparisons and the grid's start depend only on
     * year and month.
     */
    private var month = firstOfMonth(Calendar.getInstance())
    private var minMonth: Calendar? = null
    private var maxMonth: Calendar? = null
    private var minDate: Calendar? = null
    private var maxDate: Calendar? = null
    private var selectMode = DateSelectionMode.FREE_RANGE
    private var calendarListener: LPICalendarListener? = null
    private var pageChangeListener: LPICalendarPageChangedListener? = null

    private val title = TextView(context).apply { gravity = Gravity.CENTER }
    private val previous = arrow("<", -1)
    private val next = arrow(">", 1)
    private val dayViews = mutableListOf<TextView>()

    init {
        orientation = VERTICAL
        addView(row().apply {
            addView(previous)
            addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(next)
        })
        addView(row().apply { CalendarUtils.getDayOfWeekNameList(context).forEach { addView(cell(it)) } })
        // Six rows of seven cover any month: at most six leading days plus 31 days fill 37 cells.
        repeat(6) {
            addView(row().apply {
                repeat(7) {
                    val day = cell("")
                    // redraw sets the tag before any click can arrive; disabled cells, including
                    // days outside the shown month, get no click.
                    day.setOnClickListener { onDayTapped(day.tag as Calendar) }
                    dayViews.add(day)
                    addView(day)
                }
            })
        }
        redraw()
    }

    fun setVisibleMonthRange(min: Calendar, max: Calendar) {
        minMonth = firstOfMonth(min)
        maxMonth = firstOfMonth(max)
        // Re-applies the current month so it is clamped into the new range.
        setCurrentMonth(month)
    }

    fun setSelectableDateRange(min: Calendar, max: Calendar) {
        // Copies are kept, so later changes to the caller's objects do not move the limits.
        minDate = min.clone() as Calendar
        maxDate = max.clone() as Calendar
        redraw()
    }

    /** Shows the month of [calendar], kept within the visible month range. */
    fun setCurrentMonth(calendar: Calendar) {
        var shown = firstOfMonth(calendar)
        minMonth?.let { if (shown.before(it)) shown = it.clone() as Calendar }
        maxMonth?.let { if (shown.after(it)) shown = it.clone() as Calendar }
        month = shown
        redraw()
    }

    fun setSelectMode(mode: DateSelectionMode) {
        selectMode = mode
    }

    fun setCalendarListener(listener: LPICalendarListener) {
        calendarListener = listener
    }

    fun setOnPageChangeListener(listener: LPICalendarPageChangedListener) {
        pageChangeListener = listener
    }

    private fun onDayTapped(day: Calendar) {
        val start = startDate
        if (selectMode == DateSelectionMode.SINGLE) {
            startDate = day
            endDate = day
            calendarListener?.onDateRangeSelected(day, day)
        } else if (start != null && endDate == null && !day.before(start)) {
            // Reached only when a start is pending and the day is not earlier; with a start on the
            // 10th, a tap on the 8th goes to the last branch and restarts at the 8th.
            endDate = day
            calendarListener?.onDateRangeSelected(start, day)
        } else {
            startDate = day
            endDate = null
            calendarListener?.onFirstDateSelected(day)
        }
        redraw()
    }

    private fun redraw() {
        title.text = "${CalendarUtils.getMonthText(month, context)} ${month[Calendar.YEAR]}"
        // At a limit the arrow is disabled, which is what keeps arrow paging inside the visible
        // range.
        previous.isEnabled = minMonth?.let { month.after(it) } ?: true
        next.isEnabled = maxMonth?.let { month.before(it) } ?: true
        val start = startDate?.let { dayKey(it) }
        val end = endDate?.let { dayKey(it) }
        val day = month.clone() as Calendar
        // Backs up to the Sunday of the first week: if the 1st is a Wednesday (DAY_OF_WEEK 4), it
        // adds 1 - 4 = -3 days.
        day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day[Calendar.DAY_OF_WEEK])
        for (view in dayViews) {
            val key = dayKey(day)
            val inMonth = day[Calendar.MONTH] == month[Calendar.MONTH]
            val selected = inMonth && (key == start || key == end)
            // Endpoints match by day key, ignoring time of day; days of neighbouring months are
            // never drawn as selected or in range.
            val inRange = inMonth && start != null && end != null && key in start..end
            // A copy, because day keeps advancing through the loop.
            view.tag = day.clone()
            view.text = if (inMonth) day[Calendar.DAY_OF_MONTH].toString() else ""
            view.isEnabled = inMonth && (minDate?.let { key >= dayKey(it) } ?: true) &&
                    (maxDate?.let { key <= dayKey(it) } ?: true)
            view.setTextColor(color(when {
                selected -> R.color.lp_datepicker_selected_day_text_color
                view.isEnabled -> R.color.lp_datepicker_day_text_color
                else -> R.color.lp_datepicker_disabled_day_text_color
            }))
            view.setBackgroundColor(when {
                selected -> color(R.color.lp_datepicker_selected_day_color)
                inRange -> color(R.color.lp_datepicker_in_range_day_color)
                else -> Color.TRANSPARENT
            })
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
    }

    private fun arrow(text: String, step: Int) = cell(text).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        setOnClickListener {
            month.add(Calendar.MONTH, step)
            redraw()
            // The listener gets a copy, so it cannot change the shown month.
            pageChangeListener?.onCalendarChanged(month.clone() as Calendar)
        }
    }

    private fun row() = LinearLayout(context)

    private fun cell(text: String) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        // 40 dp in pixels: at density 2.0 that is 80.
        minHeight = (40 * resources.displayMetrics.density).toInt()
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
    }

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    /**
     * Orders days as integers; MONTH is zero-based, so 15 March 2024 becomes 2024*10000 + 2*100 +
     * 15 = 20240215.
     */
    private fun dayKey(calendar: Calendar) =
        calendar[Calendar.YEAR] * 10000 + calendar[Calendar.MONTH] * 100 + calendar[Calendar.DAY_OF_MONTH]

    /**
     * Works on a copy so the argument is left unchanged.
     */
    private fun firstOfMonth(calendar: Calendar) = (calendar.clone() as Calendar).apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
