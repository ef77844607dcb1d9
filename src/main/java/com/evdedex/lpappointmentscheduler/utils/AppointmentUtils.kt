/*
 * Formats dates in the context's primary locale and builds the rows of weeks that a date range
 * covers. calculateVisibleWeeks moves the start back to the chosen first weekday, then emits
 * seven-day Week rows. A Day is marked visible only when isVisibleDay finds its formatted date as
 * a key in the slot map. hasSameMonth and hasSameDate compare calendar fields, not instants.
 */
package com.evdedex.lpappointmentscheduler.utils

import android.content.Context
import com.evdedex.lpappointmentscheduler.R
import com.evdedex.lpappointmentscheduler.models.AppointmentSlot
import com.evdedex.lpappointmentscheduler.models.Day
import com.evdedex.lpappointmentscheduler.models.Week
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Utility methods for Appointment
 */
object AppointmentUtils {
    private const val DAY_OF_WEEK_TITLE_FORMAT = "EEEEE"
    
    var weekOffset = 1

    
    private const val MONTH_NAME_FORMAT = "MMMM"

    fun getDateText(calendar: Calendar, format: String, context: Context): String {
        val dateFormatter = SimpleDateFormat(format, getLocale(context))
        return dateFormatter.format(calendar.time)
    }

    fun getTimeText(time: Long, format: String, context: Context): String {
        val timeFormatter = SimpleDateFormat(format, getLocale(context))
        // The result is lowercased in the same locale, so "PM" becomes "pm".
        return timeFormatter.format(time).toLowerCase(getLocale(context))
    }

    fun getCalendarDate(time: Long): Calendar {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        return calendar
    }

    /**
     * Mutates the given Calendar and returns it, so callers pass a clone.
     */
    private fun setToMidnight(calendar: Calendar): Calendar {
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    /**
     * startDate is rewound in place by this call. Rows always hold seven days, and days past
     * endDate are added as hidden padding.
     */
    fun calculateVisibleWeeks(context: Context, startDate: Calendar, endDate: Calendar, firstDayOfTheWeek: String, visibleAppointmentDays: Map<String, List<AppointmentSlot>>): ArrayList<Week> {
        val weeksList = ArrayList<Week>()
        // Any value other than "mon" gives Sunday-first rows.
        val firstWeekDay = if (firstDayOfTheWeek == "mon") Calendar.MONDAY else Calendar.SUNDAY

        // For example, a Wednesday start with "mon" steps back two days to Monday.
        while (startDate[Calendar.DAY_OF_WEEK] != firstWeekDay) {
            startDate.add(Calendar.DATE, -1)
        }
        var weekStartDate = startDate.clone() as Calendar
        // currentDay is set to midnight, while endDate keeps its time of day, so a day counts as
        // past the end only from the following midnight.
        var currentDay = setToMidnight(weekStartDate.clone() as Calendar)

        while (!weekStartDate.after(endDate)) {
            val daysList = ArrayList<Day>()
            for (i in 0..6) {
                val calendar = currentDay.clone() as Calendar
                val isVisible = isVisibleDay(context, calendar, visibleAppointmentDays)
                daysList.add(Day(calendar, isVisible))
                currentDay.add(Calendar.DATE, 1)
                // With Monday-first rows and a Wednesday endDate, Thursday to Sunday are padded as
                // hidden. With a Sunday endDate, the next day is already Monday and nothing is
                // padded.
                if (currentDay.after(endDate)) {
                    // Pad the last week with hidden days up to the next week start
                    while (currentDay[Calendar.DAY_OF_WEEK] != firstWeekDay) {
                        val calendarValue = currentDay.clone() as Calendar
                        daysList.add(Day(calendarValue, false))
                        currentDay.add(Calendar.DATE, 1)
                    }
                    weeksList.add(Week(daysList))
                    return weeksList
                }
            }
            // This line is reached only when all seven days fell on or before endDate.
            weeksList.add(Week(daysList))
            weekStartDate = currentDay.clone() as Calendar
        }
        return weeksList
    }

    private fun isVisibleDay(context: Context, currentDay: Calendar, visibleAppointmentDays: Map<String, List<AppointmentSlot>>): Boolean {
        // The map keys must use exactly the pattern in lp_appointment_available_date_format, or no
        // day matches.
        val dateFormatter = SimpleDateFormat(context.resources.getString(R.string.lp_appointment_available_date_format), getLocale(context))
        val dateStartTime = dateFormatter.format(currentDay.time)
        return visibleAppointmentDays.containsKey(dateStartTime)

    }

    /**
     * Names come in Sunday-first order, whatever first weekday calculateVisibleWeeks was given.
     */
    fun getDayOfWeekNameList(context: Context): List<String> {
        val daysDescList = ArrayList<String>()

        val dayFormat = SimpleDateFormat(DAY_OF_WEEK_TITLE_FORMAT, getLocale(context))
        val calendar = Calendar.getInstance()
        val daysOfWeek = arrayOf(Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY)
        for (dayOfWeek in daysOfWeek) {
            // Only the weekday name is used, so it does not matter which week the calendar lands
            // in.
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek)
            daysDescList.add(dayFormat.format(calendar.time))
        }
        return daysDescList
    }

    fun getLocale(context: Context): Locale {
        // This is the first entry of the configuration's locale list.
        return context.resources.configuration.locales[0]
    }

    /**
     * The year is checked as well, so January of two different years does not match.
     */
    fun hasSameMonth(one: Calendar, second: Calendar): Boolean {
        return one.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            one.get(Calendar.MONTH) == second.get(Calendar.MONTH)
    }

    /**
     * The time of day is ignored, and only the calendar date is compared.
     */
    fun hasSameDate(one: Calendar, second: Calendar): Boolean {
        return hasSameMonth(one, second) && one.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH)
    }
}
