package com.evdedex.lpdatepicker.calendar.views

import java.util.Calendar

/**
 * The calendar passed is a copy, so changing it does not move the view.
 */
interface LPICalendarPageChangedListener {

    /** The user paged to another month; [calendar] is its first day. */
    fun onCalendarChanged(calendar: Calendar)
}
