/*
 * Starts DatePickerActivity in range mode with a CalendarInitInfo passed as an intent extra. It
 * taps two day numbers and Confirm, then reads the start and end of the picked range from the
 * activity's result intent. Day cells are found by their text, not by id, by collecting every
 * TextView under the calendar view.
 */
package com.evdedex.lpdatepicker

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date

/** A host starts the date picker for a range in June..August 2025, a user picks 4..8 August. */
@RunWith(RobolectricTestRunner::class)
class DatePickerExample {

    /**
     * clear() resets every field first, so the result is local midnight of that day with no
     * leftover time of day from now.
     */
    private fun millis(month: Int, day: Int) =
        Calendar.getInstance().apply { clear(); set(2025, month, day) }.timeInMillis

    private fun texts(view: View): List<TextView> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view)
        else -> emptyList()
    }

    @Test
    fun pickARange() {
        // the host's part
        val info = CalendarInitInfo("range", "When are you away?",
            millis(Calendar.JUNE, 1), millis(Calendar.AUGUST, 31), "dd/MM/yyyy")
        val intent = Intent(RuntimeEnvironment.getApplication(), DatePickerActivity::class.java)
            .putExtra(DatePickerActivity.CALENDAR_INIT_INFO, info)
        val activity = Robolectric.buildActivity(DatePickerActivity::class.java, intent).setup().get()

        // the user's part: two taps on the calendar, then Confirm
        val days = texts(activity.findViewById(R.id.calendar)!!)
        // first takes the earliest TextView in layout order whose text matches. The taps depend on
        // the first visible 4 and 8 in the calendar being days of the intended month.
        listOf("4", "8").forEach { day -> days.first { it.text.toString() == day }.performClick() }
        activity.findViewById<View>(R.id.btnConfirm)!!.performClick()

        // what came back to the host
        val result = shadowOf(activity).resultIntent
        // Both extras are in seconds, so they are multiplied by 1000 before being turned into
        // Date; 0 is the value used when an extra is absent.
        val start = result.getLongExtra(DatePickerActivity.RESULT_START_DATE_IN_SECONDS, 0)
        val end = result.getLongExtra(DatePickerActivity.RESULT_END_DATE_IN_SECONDS, 0)
        println("result code: ${shadowOf(activity).resultCode} (RESULT_OK is -1)")
        println("${DatePickerActivity.RESULT_START_DATE_IN_SECONDS}: $start (${Date(start * 1000)})")
        println("${DatePickerActivity.RESULT_END_DATE_IN_SECONDS}: $end (${Date(end * 1000)})")
    }
}
