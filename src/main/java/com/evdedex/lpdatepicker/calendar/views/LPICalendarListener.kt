package com.evdedex.lpdatepicker.calendar.views

import java.util.Calendar

/**
 * Receivers must not modify the Calendars passed in, because the view keeps those same objects as
 * its selection.
 */
interface LPICalendarListener {

    /** A range was started; its end is not chosen yet. */
    fun onFirstDateSelected(startDate: Calendar)

    /** A selection is complete; in single mode both dates are the chosen day. */
    fun onDateRangeSelected(startDate: Calendar, endDate: Calendar)
}
