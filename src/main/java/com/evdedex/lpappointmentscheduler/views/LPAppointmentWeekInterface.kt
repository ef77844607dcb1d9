/*
 * Callback through which a picked day and its cell reach LPAppointmentWeekView, which implements
 * it.
 */
package com.evdedex.lpappointmentscheduler.views

import com.evdedex.lpappointmentscheduler.models.Day

interface LPAppointmentWeekInterface {
    fun onDateSelected(day: Day, dateView: LPAppointmentDateView)
}
