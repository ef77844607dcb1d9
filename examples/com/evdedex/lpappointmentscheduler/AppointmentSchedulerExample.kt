/*
 * Drives AppointmentSchedulerFragment as a host would. It builds a scheduleSlotList JSON of four
 * slots on two days and passes it, with a callback object, to LPAppointmentScheduler.initialize.
 * The returned init info goes to the fragment in its arguments under LPAppointmentInitInfo. The
 * fragment is then added, and a day cell, the first slot and Confirm are clicked, with the main
 * looper idled after each tap so the UI settles before it is read. The close callback removes the
 * fragment, and the last line prints whether it is still added.
 */
package com.evdedex.lpappointmentscheduler

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.evdedex.lpappointmentscheduler.models.AppointmentSlot

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.Calendar

/**
 * The host's part: initialize the scheduler with a few slots on two days, show the fragment, tap
 * the second day, its first slot and Confirm, and print what comes back.
 * Run: mvn -o -B test -Dtest=AppointmentSchedulerExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppointmentSchedulerExample {

    /**
     * Gives epoch millis in the default time zone for a day and time in one fixed month. Seconds
     * and milliseconds are zeroed, so two slots at the same time compare equal.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0): Long =
        Calendar.getInstance().apply { set(2030, Calendar.JANUARY, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /**
     * Each slot lasts 30 minutes because endTime adds 30 to the minute. For a slot at minute 30
     * that makes minute 60, which lenient Calendar rolls into the next hour, so slot 4 runs from
     * 14:30 to 15:00.
     */
    private fun slot(id: String, day: Int, hour: Int, minute: Int, title: String) = JSONObject()
        .put("id", id).put("startTime", at(day, hour, minute)).put("endTime", at(day, hour, minute + 30))
        .put("title", title).put("description", "At the Main Street branch")

    @Test
    fun run() {
        // The AppCompat theme is set on the activity before setup, because AppCompat widgets need
        // an AppCompat theme when the activity's views are created.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
        val fragment = AppointmentSchedulerFragment()
        val json = JSONObject().put("type", "scheduleSlotList").put("title", "Meet an advisor")
            .put(
                "slots", JSONArray()
                    .put(slot("1", 8, 10, 0, "Loan advice")).put(slot("2", 8, 11, 0, "Loan advice"))
                    .put(slot("3", 10, 14, 0, "Savings")).put(slot("4", 10, 14, 30, "Savings"))
            )
        println("JSON: $json")
        val info = LPAppointmentScheduler.initialize(activity, json, object : AppointmentSchedulerOperations {
            override fun onAppointmentConfirmed(appointment: AppointmentSlot) {
                println("Confirmed: $appointment")
            }

            override fun onAppointmentSchedulerClosed() {
                println("Closed")
                activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
        })
        fragment.arguments = Bundle().apply { putParcelable("LPAppointmentInitInfo", info) }
        // commitNow attaches the fragment synchronously, so requireView on the next line has a
        // view to return instead of throwing.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        fun text(id: Int) = view.findViewById<TextView>(id).text
        idle()
        println("Shown: ${text(R.id.headerTitle)} | ${text(R.id.headerDate)} | ${text(R.id.weekDateView)}")

        // Thursday, the fourth cell of the first week (weeks start on Monday)
        val week = view.findViewById<ViewPager>(R.id.weekDaysViewPager).getChildAt(0) as ViewGroup
        (week.getChildAt(3) as ViewGroup).getChildAt(0).performClick()
        idle()
        val list = view.findViewById<RecyclerView>(R.id.appointment_list)
        println("Day tapped: ${text(R.id.headerDate)}, ${list.adapter!!.itemCount} slots")
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        println("Slot tapped, Confirm enabled: ${view.findViewById<View>(R.id.buttonConfirm).isEnabled}")
        view.findViewById<View>(R.id.buttonConfirm).performClick()
        idle()
        println("Fragment still added: ${fragment.isAdded}")
    }
}
