/*
 * Builds the scheduler's model from JSON: slots are parsed, sorted by start time, grouped into
 * per-day lists and turned into visible weeks, and the JSON constructor also sets
 * AppointmentUtils.weekOffset as a side effect. Parcelling writes the title, the day map (its
 * count first, then each key with its list) and the weeks, and the private constructor reads them
 * back in that order. The selection is mutable state whose changes selectAppointment pushes to
 * AppointmentSelectionListener subscribers.
 */
package com.evdedex.lpappointmentscheduler.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.evdedex.lpappointmentscheduler.AppointmentSchedulerOperations
import com.evdedex.lpappointmentscheduler.AppointmentSelectionListener
import com.evdedex.lpappointmentscheduler.R
import com.evdedex.lpappointmentscheduler.utils.AppointmentUtils

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date

/**
 * What the scheduler shows, read from a 'scheduleSlotList' JSON: the title, the slots grouped by
 * day (keyed by lp_appointment_available_date_format) and the weeks from the first slot's day to
 * the last one's. The host's operations and the slot selection are not parcelled.
 */
class LPAppointmentInfo : Parcelable {
    val title: String
    val appointmentSlots: Map<String, List<AppointmentSlot>>
    val visibleWeeks: ArrayList<Week>
    val appointmentSchedulerOperations: AppointmentSchedulerOperations?

    var selectedAppointment: AppointmentSlot? = null
        private set
    /**
     * Keeps subscription order and ignores a listener added twice.
     */
    private val selectionListeners = LinkedHashSet<AppointmentSelectionListener>()

    constructor(
        context: Context,
        json: JSONObject,
        appointmentSchedulerOperations: AppointmentSchedulerOperations
    ) {
        // A missing title becomes an empty string.
        title = json.optString("title")
        // Unlike the other fields, a missing 'slots' array throws JSONException.
        val slotsJson = json.getJSONArray("slots")
        // Sorting first makes first() and last() the earliest and latest slots, and groupBy then
        // creates the day keys in chronological order.
        val slots = (0 until slotsJson.length()).map { slot(slotsJson.getJSONObject(it)) }
            .sortedBy { it.startTime }
        val dayFormat = SimpleDateFormat(
            context.getString(R.string.lp_appointment_available_date_format),
            AppointmentUtils.getLocale(context)
        )
        appointmentSlots = slots.groupBy { dayFormat.format(Date(it.startTime)) }
        val firstDayOfTheWeek = json.optString("firstDayOfTheWeek", "mon")
        // The day titles start at the same weekday as the weeks
        AppointmentUtils.weekOffset = if (firstDayOfTheWeek == "mon") 1 else 0
        // An empty 'slots' array makes first() throw NoSuchElementException.
        visibleWeeks = AppointmentUtils.calculateVisibleWeeks(
            context,
            AppointmentUtils.getCalendarDate(slots.first().startTime),
            AppointmentUtils.getCalendarDate(slots.last().startTime),
            firstDayOfTheWeek,
            appointmentSlots
        )
        this.appointmentSchedulerOperations = appointmentSchedulerOperations
    }

    private constructor(parcel: Parcel) {
        title = parcel.readString()!!
        appointmentSlots = LinkedHashMap<String, List<AppointmentSlot>>().apply {
            repeat(parcel.readInt()) {
                // Relies on writeToParcel's layout: one key string followed by its typed list,
                // repeated the counted number of times.
                put(parcel.readString()!!, parcel.createTypedArrayList(AppointmentSlot)!!)
            }
        }
        visibleWeeks = ArrayList<Week>().apply { parcel.readList(this, Week::class.java.classLoader) }
        // The host callbacks are not parcelled, so a restored instance has none; its selection and
        // listeners also start empty.
        appointmentSchedulerOperations = null
    }

    private fun slot(json: JSONObject) = AppointmentSlot(
        json.optStringOrNull("type"),
        json.optStringOrNull("id"),
        json.getLong("startTime"),
        json.getLong("endTime"),
        json.optStringOrNull("title"),
        json.optStringOrNull("description"),
        json.optStringOrNull("imageURL")
    )

    /**
     * isNull is true both for an absent key and for JSON null, so either case yields null.
     */
    private fun JSONObject.optStringOrNull(key: String) = if (isNull(key)) null else getString(key)

    /**
     * Selects the slot and tells the subscribers.
     */
    fun selectAppointment(appointment: AppointmentSlot) {
        selectedAppointment = appointment
        // Iterates a copy, so a listener may unsubscribe from inside its callback.
        selectionListeners.toList().forEach { it.onAppointmentSelected(appointment) }
    }

    fun clearAppointmentSelected() {
        // Unlike selectAppointment, this tells no listener.
        selectedAppointment = null
    }

    fun subscribeToAppointmentSelectionChange(listener: AppointmentSelectionListener) {
        selectionListeners.add(listener)
    }

    fun unsubscribeFromAppointmentSelectionChange(listener: AppointmentSelectionListener) {
        selectionListeners.remove(listener)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(appointmentSlots.size)
        appointmentSlots.forEach { (day, slots) ->
            parcel.writeString(day)
            parcel.writeTypedList(slots)
        }
        parcel.writeList(visibleWeeks)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LPAppointmentInfo> {
        override fun createFromParcel(parcel: Parcel): LPAppointmentInfo {
            return LPAppointmentInfo(parcel)
        }

        override fun newArray(size: Int): Array<LPAppointmentInfo?> {
            return arrayOfNulls(size)
        }
    }
}
