/*
 * Launches DatePickerActivity through Robolectric with a CalendarInitInfo extra, picks dates by
 * tapping calendar cells found by their text, and reads back the result code and the start and end
 * extras in seconds. Helpers find views, tap day and navigation cells, and move the month and year
 * spinners, idling the main looper after each change. The tests cover range and single-date
 * selection, cancelling, the min and max limits, and how the spinners and the calendar page stay
 * in step.
 */
package com.evdedex.lpdatepicker

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DatePickerActivityTest {

    // Today lies after these ranges, so the picker opens on the month of max (May 2025).
    private val min = millis(2025, Calendar.MARCH, 5)
    private val max = millis(2025, Calendar.MAY, 20)

    /**
     * clear() zeroes every field first, so the result is local midnight of that day.
     */
    private fun millis(year: Int, month: Int, day: Int) =
        Calendar.getInstance().apply { clear(); set(year, month, day) }.timeInMillis

    /**
     * A null info leaves the extra out altogether.
     */
    private fun start(info: CalendarInitInfo?): DatePickerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DatePickerActivity::class.java)
        info?.let { intent.putExtra(DatePickerActivity.CALENDAR_INIT_INFO, it) }
        return Robolectric.buildActivity(DatePickerActivity::class.java, intent).setup().get()
    }

    /**
     * Collects every TextView under a view in depth-first order. Day numbers, navigation arrows
     * and the month title are all found this way.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view)
        else -> emptyList()
    }

    private fun <T : View> DatePickerActivity.v(id: Int): T = findViewById<T>(id)!!

    /**
     * Takes the first cell whose text matches, so a number must be unique on the page shown.
     */
    private fun DatePickerActivity.cell(text: String) =
        texts(v<View>(R.id.calendar)).first { it.text.toString() == text }

    private fun DatePickerActivity.tap(vararg cells: String) = cells.forEach {
        cell(it).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun DatePickerActivity.click(id: Int) = v<View>(id).performClick()

    private fun DatePickerActivity.select(id: Int, item: Any) {
        val spinner = v<Spinner>(id)
        // Picks by item equality: month entries are compared as names, year entries as Ints.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == item })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun DatePickerActivity.selected(id: Int) = v<Spinner>(id).selectedItem

    private fun DatePickerActivity.shows(page: String) = assertTrue(page, texts(v<View>(R.id.calendar)).any { it.text == page })

    @Test
    fun rangeIsPickedAndConfirmed() {
        // Opens on May 2025, the month of max, with header "Stay". Only the months of 2025 from
        // min to max are offered.
        val activity = start(CalendarInitInfo("range", "Stay", min, max, "dd/MM/yyyy"))
        assertEquals("Stay", activity.v<TextView>(R.id.tvHeader).text)
        assertEquals(listOf("March", "April", "May"), activity.monthList)
        assertEquals("May", activity.selected(R.id.spMonth))
        activity.shows("May 2025")

        activity.tap("10", "14")
        // Once the start and end of a range are tapped, the bottom bar appears and shows the end
        // date.
        assertEquals(View.VISIBLE, activity.v<View>(R.id.bottomWrapper).visibility)
        assertEquals("14 May 2025", activity.v<TextView>(R.id.tvEndDate).text)
        activity.click(R.id.btnConfirm)

        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        // The result carries each chosen day's local midnight in seconds, that is, milliseconds
        // divided by 1000.
        assertEquals(millis(2025, Calendar.MAY, 10) / 1000, shadow.resultIntent.getLongExtra(DatePickerActivity.RESULT_START_DATE_IN_SECONDS, 0))
        assertEquals(millis(2025, Calendar.MAY, 14) / 1000, shadow.resultIntent.getLongExtra(DatePickerActivity.RESULT_END_DATE_IN_SECONDS, 0))
    }

    @Test
    fun anyTypeButExactlyRangePicksOneDate() {
        // The type must be exactly "range" for range mode, so "Range" picks one date: both extras
        // are the 10th.
        val activity = start(CalendarInitInfo("Range", "", min, max, ""))
        activity.tap("10")
        activity.click(R.id.btnConfirm)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(millis(2025, Calendar.MAY, 10) / 1000, result.getLongExtra(DatePickerActivity.RESULT_START_DATE_IN_SECONDS, 0))
        assertEquals(millis(2025, Calendar.MAY, 10) / 1000, result.getLongExtra(DatePickerActivity.RESULT_END_DATE_IN_SECONDS, 0))
    }

    @Test
    fun exitsWithoutACompleteSelectionAreCancelled() {
        // Without the extra the activity finishes at once with RESULT_CANCELED.
        val noExtra = start(null)
        assertTrue(noExtra.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noExtra).resultCode)

        val closed = start(CalendarInitInfo("range", "", min, max, ""))
        closed.tap("10", "14")
        // The close button cancels even after a complete range was chosen.
        closed.click(R.id.imgClose)
        assertTrue(closed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)

        // a range with only its start chosen, after an earlier complete one
        val halfRange = start(CalendarInitInfo("range", "", min, max, ""))
        // The third tap starts a new range at the 16th. Confirming with only a start chosen
        // cancels and sets no result intent.
        halfRange.tap("10", "14", "16")
        halfRange.click(R.id.btnConfirm)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(halfRange).resultCode)
        assertTrue(shadowOf(halfRange).resultIntent == null)
    }

    @Test
    fun calendarIsLimitedToMinAndMax() {
        val activity = start(CalendarInitInfo("range", "", min, max, ""))
        // Days after max are disabled, as is the arrow to the next month. Going back two pages
        // reaches March, where days before min and the previous arrow are disabled.
        assertTrue(activity.cell("20").isEnabled)
        assertFalse(activity.cell("21").isEnabled)
        assertFalse(activity.cell(">").isEnabled)
        activity.tap("<", "<")
        activity.shows("March 2025")
        assertFalse(activity.cell("4").isEnabled)
        assertTrue(activity.cell("5").isEnabled)
        assertFalse(activity.cell("<").isEnabled)

        // a max before min becomes min plus about 150 years
        val inverted = start(CalendarInitInfo("range", "", min, min - 1, ""))
        // The year list runs from 2025 to 2175.
        assertEquals(2025, inverted.yearList.first())
        assertEquals(2175, inverted.yearList.last())
    }

    @Test
    fun spinnersAndCalendarPageFollowEachOther() {
        // With min at 5 November 2024, one step back from May 2025 shows April, and the month
        // spinner follows the page.
        val activity = start(CalendarInitInfo("range", "", millis(2024, Calendar.NOVEMBER, 5), max, ""))
        activity.tap("<")
        assertEquals("April", activity.selected(R.id.spMonth))

        activity.select(R.id.spMonth, "February")
        activity.shows("February 2025")

        // the year alone would leave the range: the page goes to min's month and the months follow
        activity.select(R.id.spYear, 2024)
        activity.shows("November 2024")
        // In 2024 only November and December are offered, because the months before min are left
        // out.
        assertEquals(listOf("November", "December"), activity.monthList)
        assertEquals("November", activity.selected(R.id.spMonth))

        // paging into the next year rebuilds the months and moves the year
        activity.tap(">", ">")
        // Two steps forward from November 2024 reach January 2025, which moves the year spinner
        // and offers January to May again.
        assertEquals(2025, activity.selected(R.id.spYear))
        assertEquals("January", activity.selected(R.id.spMonth))
        assertEquals(listOf("January", "February", "March", "April", "May"), activity.monthList)
    }

    @Test
    fun aShorterMonthPickedOnThe31stIsTheMonthShown() {
        // the picker opens on max, 31 March 2024
        val activity = start(CalendarInitInfo("range", "", millis(2022, Calendar.NOVEMBER, 5), millis(2024, Calendar.MARCH, 31), ""))
        activity.select(R.id.spMonth, "February")
        // The page shows February 2024 and is not pushed into March by the 31st of the month shown
        // before.
        activity.shows("February 2024")
        // now on 29 February, another year keeps February
        activity.select(R.id.spYear, 2023)
        activity.shows("February 2023")
        // The month spinner keeps February after the year changes.
        assertEquals("February", activity.selected(R.id.spMonth))
    }
}
