/*
 * Turns Calendar values into locale-specific text and builds the month, year and weekday lists a
 * picker shows. Every text method gets its locale from getLocale, which uses the first locale in
 * the context's configuration, and each call creates a new SimpleDateFormat. getMonthRange picks
 * month indices from the min, max and current dates, then maps them onto the twelve names from
 * getMonthNameList. getYearRange lists every year from the min year to the max year.
 */
package com.evdedex.lpdatepicker

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object CalendarUtils {

    private const val MONTH_NAME_FORMAT = "MMMM"
    private const val DAY_OF_WEEK_TITLE_FORMAT = "EEEEE"
    private const val DAY_OF_WEEK_FORMAT = "EEEE"

    fun getDayOfWeek(calendar: Calendar, context: Context): String {
        val locale = getLocale(context)
        return SimpleDateFormat(DAY_OF_WEEK_FORMAT, locale).format(calendar.time)
    }

    fun getDateText(calendar: Calendar, format: String, context: Context): String {
        val locale = getLocale(context)
        return SimpleDateFormat(format, locale).format(calendar.time)
    }

    fun getMonthText(calendar: Calendar, context: Context): String {
        val locale = getLocale(context)
        return SimpleDateFormat(MONTH_NAME_FORMAT, locale).format(calendar.time)
    }

    /**
     * Calendar.getInstance uses the default time zone, so the same millis can fall on a different
     * day on another device.
     */
    fun getCalendarDate(time: Long): Calendar {
        return Calendar.getInstance().apply {
            timeInMillis = time
        }
    }

    fun getMonthRange(
            minDate: Calendar,
            maxDate: Calendar,
            currentDate: Calendar,
            context: Context
    ): List<String> {
        val monthIndexList = mutableListOf<Int>()

        // When both ends fall in the same year, months run from the min month to the max month
        // inclusive. For example, March (2) to June (5) gives indices 2, 3, 4 and 5.
        if (minDate.get(Calendar.YEAR) == maxDate.get(Calendar.YEAR)) {
            for (i in minDate.get(Calendar.MONTH)..maxDate.get(Calendar.MONTH)) {
                monthIndexList.add(i)
            }

        } else {
            // When the years differ, the current year picks the branch. Min's year gives the min
            // month through December, max's year gives January through the max month, and any
            // other year returns all twelve names.
            when {
                minDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) -> {
                    for (i in minDate.get(Calendar.MONTH)..11) {
                        monthIndexList.add(i)
                    }
                }

                maxDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) -> {
                    for (i in 0..maxDate.get(Calendar.MONTH)) {
                        monthIndexList.add(i)
                    }
                }

                // the current year lies strictly between min and max: all months are available
                else -> return getMonthNameList(context)
            }
        }

        val monthsList = mutableListOf<String>()
        val monthList = getMonthNameList(context)

        for (month in monthIndexList) {
            monthsList.add(monthList[month])
        }
        return monthsList
    }

    /**
     * Both ends are inclusive, so equal years give one entry and a min year above the max year
     * gives an empty list.
     */
    fun getYearRange(minDate: Calendar, maxDate: Calendar): List<Int> {
        val years = mutableListOf<Int>()

        for (i in minDate.get(Calendar.YEAR)..maxDate.get(Calendar.YEAR)) {
            years.add(i)
        }
        return years
    }

    fun getMonthNameList(context: Context): List<String> {
        val monthNameList = mutableListOf<String>()

        val calendar: Calendar = Calendar.getInstance()
        // Starting at January and adding one month per step maps indices 0 to 11 onto January to
        // December.
        calendar.set(Calendar.MONTH, 0)

        for (month in 0..11) {
            monthNameList.add(getMonthText(calendar, context))
            calendar.add(Calendar.MONTH, 1)
        }

        return monthNameList
    }

    fun getDayOfWeekNameList(context: Context): List<String> {
        val dayOfWeekList = mutableListOf<String>()
        val locale = getLocale(context)

        val dateFormat: SimpleDateFormat = SimpleDateFormat(DAY_OF_WEEK_TITLE_FORMAT, locale)
        val calendar: Calendar = Calendar.getInstance()

        val days = arrayOf(
                Calendar.SUNDAY,
                Calendar.MONDAY,
                Calendar.TUESDAY,
                Calendar.WEDNESDAY,
                Calendar.THURSDAY,
                Calendar.FRIDAY,
                Calendar.SATURDAY
        )
        // The list always starts with Sunday, whatever the locale's first day of the week. Each
        // set moves the date within the current week, and only the weekday name is kept.
        for (i in 0..6) {
            calendar.set(Calendar.DAY_OF_WEEK, days[i])
            val name: String = dateFormat.format(calendar.time)
            dayOfWeekList.add(name)
        }

        return dayOfWeekList
    }

    fun getLocale(context: Context): Locale {
        return context.resources.configuration.locales[0]
    }
}
