package com.evdedex.infra.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Local-time day helpers for the conversation list: the start of a day, yesterday, and dates
 * formatted with a pattern (or, with an empty pattern, the locale's date style).
 */
object DateUtils {
    @JvmStatic
    fun getBeginningOfDayTime(timestamp: Long): Long = Calendar.getInstance().apply {
        timeInMillis = timestamp
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @JvmStatic
    fun isYesterday(timestamp: Long): Boolean {
        val today = getBeginningOfDayTime(System.currentTimeMillis())
        // today - 1 is the last millisecond of yesterday, so this holds on 23- or 25-hour days
        // too.
        return getBeginningOfDayTime(timestamp) == getBeginningOfDayTime(today - 1)
    }

    @JvmStatic
    fun getFormattedDate(pattern: String, dateStyle: Int, timestamp: Long): String {
        val format = DateFormat.getDateInstance(dateStyle)
        // With an empty pattern, or a format other than SimpleDateFormat, the locale's dateStyle
        // format is used.
        if (pattern.isNotEmpty() && format is SimpleDateFormat) format.applyPattern(pattern)
        return format.format(Date(timestamp))
    }
}
