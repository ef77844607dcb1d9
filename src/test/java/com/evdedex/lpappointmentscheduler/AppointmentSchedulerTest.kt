/*
 * Drives AppointmentSchedulerFragment through Robolectric with slots built for January 2030 and
 * records what reaches the host's AppointmentSchedulerOperations. show turns JSON into
 * LPAppointmentInfo via LPAppointmentScheduler.initialize, passes it as a fragment argument, and
 * adds the fragment with commitNow. After that the pager, list and buttons can be looked up and
 * tapped, with the main looper idled after each tap. Other tests cover the screen orientation
 * lock, slot equality, type validation with logging, week padding and right-to-left mirroring.
 */
package com.evdedex.lpappointmentscheduler

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.evdedex.lpappointmentscheduler.logger.AppointmentSchedulerLog
import com.evdedex.lpappointmentscheduler.logger.LogLevel
import com.evdedex.lpappointmentscheduler.models.AppointmentSlot
import com.evdedex.lpappointmentscheduler.models.LPAppointmentInfo

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppointmentSchedulerTest {
    /**
     * Filled by the host callbacks. closed counts close notifications, and removeOnClose makes the
     * host remove the fragment from within the close callback.
     */
    private val confirmed = ArrayList<AppointmentSlot>()
    private var closed = 0
    private var removeOnClose = false
    private val operations = object : AppointmentSchedulerOperations {
        override fun onAppointmentConfirmed(appointment: AppointmentSlot) {
            confirmed.add(appointment)
        }

        override fun onAppointmentSchedulerClosed() {
            closed++
            if (removeOnClose) fragment.parentFragmentManager.beginTransaction().remove(fragment).commitNow()
        }
    }
    private lateinit var view: View
    private lateinit var controller: ActivityController<AppCompatActivity>
    private lateinit var fragment: AppointmentSchedulerFragment

    /** January 2030: the 7th is a Monday. */
    private fun at(day: Int, hour: Int) =
        Calendar.getInstance().apply { set(2030, Calendar.JANUARY, day, hour, 0, 0) }.timeInMillis

    /**
     * Slot ids are their indexes as strings ("0", "1", ...), and each slot ends one hour after it
     * starts.
     */
    private fun json(vararg slots: Pair<Int, Int>, type: String = "scheduleSlotList") = JSONObject()
        .put("type", type).put("title", "Advisor")
        .put("slots", JSONArray().apply {
            slots.forEachIndexed { i, (day, hour) ->
                put(JSONObject().put("id", "$i").put("startTime", at(day, hour)).put("endTime", at(day, hour + 1)))
            }
        })

    private fun info(json: JSONObject): LPAppointmentInfo =
        LPAppointmentScheduler.initialize(RuntimeEnvironment.getApplication(), json, operations)

    /** Tue 8th: two slots, Thu 10th: one slot. */
    private fun show(json: JSONObject = json(8 to 10, 8 to 11, 10 to 14)) {
        // The AppCompat theme is set before setup because AppCompatActivity refuses to create its
        // views without one.
        controller = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar) }
        val activity = controller.setup().get()
        fragment = AppointmentSchedulerFragment()
        // The init info goes in under the key "LPAppointmentInitInfo"; the fragment reads it when
        // it is created.
        fragment.arguments = Bundle().apply { putParcelable("LPAppointmentInitInfo", info(json)) }
        // commitNow makes the fragment's view exist before requireView is called on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        view = fragment.requireView()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
    private val pager get() = view.findViewById<ViewPager>(R.id.weekDaysViewPager)
    private val list get() = view.findViewById<RecyclerView>(R.id.appointment_list)
    private val confirm get() = view.findViewById<View>(R.id.buttonConfirm)
    private fun tap(v: View?) = v!!.performClick().also { idle() }
    /**
     * Cell index 3 on the pager's first page is the fourth day of the week shown. With the default
     * Monday start, the week is 7 to 13 January, so index 3 is Thursday the 10th.
     */
    private fun tapDay(index: Int) = tap(((pager.getChildAt(0) as ViewGroup).getChildAt(index) as ViewGroup).getChildAt(0))
    /**
     * Works only for rows the RecyclerView has already laid out, so it depends on idle having run.
     */
    private fun tapSlot(position: Int) = tap(list.findViewHolderForAdapterPosition(position)!!.itemView)

    @Test
    fun pickingADayAndASlotThenConfirmHandsTheSlotToTheHost() {
        show()
        assertEquals("Advisor", text(R.id.headerTitle))
        // The scheduler opens on the first day that has slots, Tuesday the 8th, which has the two
        // slots at 10 and 11.
        assertEquals("Tuesday, January 8", text(R.id.headerDate))
        assertEquals("January 2030", text(R.id.weekDateView))
        assertEquals(2, list.adapter!!.itemCount)
        // Confirm stays disabled until a slot is picked.
        assertFalse(confirm.isEnabled)
        assertEquals(0f, pager.rotationY) // mirrored only right to left

        tapDay(3)
        assertEquals("Thursday, January 10", text(R.id.headerDate))
        assertEquals(1, list.adapter!!.itemCount)
        tapSlot(0)
        assertTrue(confirm.isEnabled)
        tap(confirm)
        // The 14:00 slot on the 10th is the third in the JSON, so its id is "2". Confirming also
        // counts as one close.
        assertEquals(listOf("2"), confirmed.map { it.id })
        assertEquals(1, closed)
    }

    @Test
    fun closingWithoutASelectedSlotConfirmsNothing() {
        show()
        tapSlot(0)
        tapDay(3) // another day clears the selection
        assertFalse(confirm.isEnabled)
        // Tapping the disabled confirm still goes through performClick. Together with the close
        // button it gives two close notifications and no confirmation.
        tap(confirm)
        tap(view.findViewById(R.id.closeButton))
        assertEquals(emptyList<AppointmentSlot>(), confirmed)
        assertEquals(2, closed)
    }

    @Test
    fun leavingOtherwiseThanByCloseOrConfirmReleasesTheOrientation() {
        show()
        val activity = controller.get()
        // Portrait is locked while the scheduler is shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        controller.pause().stop().start().resume() // the user leaves the app and comes back
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow() // not by its buttons
        // Removing the fragment any other way, even after a pause and resume, is expected to
        // restore the unspecified orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun aHostRemovingTheSchedulerAtOnceOnCloseGetsTheOrientationBack() {
        removeOnClose = true
        show()
        // The host removes the fragment inside onAppointmentSchedulerClosed, and the orientation
        // must still be restored afterwards.
        tap(view.findViewById(R.id.closeButton))
        assertEquals(1, closed)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, controller.get().requestedOrientation)
    }

    @Test
    fun slotsEqualByTypeIdAndTimesAreOneInAHashSet() {
        val slot = AppointmentSlot("scheduleSlot", "1", at(8, 10), at(8, 11), "Loan advice", null, null)
        val retitled = slot.copy(title = "Savings")
        // Equality ignores the title, so the retitled copy counts as the same slot and the set
        // holds one.
        assertEquals(slot, retitled)
        assertEquals(1, hashSetOf(slot, retitled).size)
    }

    @Test
    fun anotherTypeOrNoneThrowsAndIsLogged() {
        val lines = ArrayList<String>()
        val log = object : AppointmentSchedulerLog {
            override fun log(level: LogLevel, message: String) {
                if (level == LogLevel.ERROR) lines.add(message)
            }
        }
        LPAppointmentScheduler.subscribeToLogs(log)
        // Only a scheduleSlotList type is accepted. Any other type throws, and the error is logged
        // while a listener is subscribed.
        assertThrows(IllegalArgumentException::class.java) { info(json(8 to 10, type = "quickReplies")) }
        assertTrue(lines.single(), lines.single().contains("Invalid JSON Type"))
        LPAppointmentScheduler.unSubscribeToLogs(log)
        // A missing type also throws, but after unsubscribing nothing more reaches the listener,
        // so there is still one line.
        assertThrows(IllegalArgumentException::class.java) { info(json(8 to 10).apply { remove("type") }) }
        assertEquals(1, lines.size)
    }

    @Test
    fun weeksArePaddedToWholeWeeksFromTheFirstWeekday() {
        // Tue 8th and Mon 14th
        val monday = info(json(8 to 10, 14 to 9)).visibleWeeks
        // Slots on the 8th and the 14th span two weeks, each padded to 7 days. With Monday first,
        // the weeks start on the 7th, so the active days sit at indexes 1 and 7.
        assertEquals(listOf(7, 7), monday.map { it.days.size })
        assertEquals(7, monday[0].days[0].calendarDay[Calendar.DAY_OF_MONTH])
        assertEquals(listOf(1, 7), monday.flatMap { it.days }.mapIndexedNotNull { i, d -> i.takeIf { d.isActiveDay } })

        // With "sun" as the first day, the weeks start on the 6th and the same active days move to
        // indexes 2 and 8.
        val sunday = info(json(8 to 10, 14 to 9).put("firstDayOfTheWeek", "sun")).visibleWeeks
        assertEquals(listOf(7, 7), sunday.map { it.days.size })
        assertEquals(6, sunday[0].days[0].calendarDay[Calendar.DAY_OF_MONTH])
        assertEquals(listOf(2, 8), sunday.flatMap { it.days }.mapIndexedNotNull { i, d -> i.takeIf { d.isActiveDay } })
    }

    @Test
    @Config(qualifiers = "ar")
    fun weekPagerAndItsRowsAreMirroredRightToLeft() {
        show()
        // Under a right-to-left locale the pager and its first page are each turned by 180 degrees
        // around the Y axis.
        assertEquals(180f, pager.rotationY)
        assertEquals(180f, pager.getChildAt(0).rotationY)
    }
}
