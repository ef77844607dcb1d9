package com.evdedex.lpappointmentscheduler.models

import android.os.Parcel
import android.os.Parcelable

import com.evdedex.lpappointmentscheduler.utils.AppointmentUtils

import java.util.Objects

/**
 * Parcelable slot; times are epoch values later converted through
 * AppointmentUtils.getCalendarDate.
 */
data class AppointmentSlot(
    val type: String?,
    val id: String?,
    val startTime: Long,
    val endTime: Long,
    val title: String?,
    val description: String?,
    val imageURL: String?
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; both must change together.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Checking that two appointment slots are equals over four most important properties.
     * If they match we should consider them as the same appointment slot
     */
    override fun equals(other: Any?): Boolean {
        // title, description and imageURL are ignored, so slots differing only in display text
        // compare equal. hashCode uses the same four fields.
        if (other is AppointmentSlot) {
            if (other.type == this.type &&
                other.id == this.id &&
                other.startTime == this.startTime &&
                other.endTime == this.endTime
            )
                return true
        }
        return false
    }

    override fun hashCode(): Int {
        return Objects.hash(type, id, startTime, endTime)
    }

    /**
     * True when the slot's start falls on the same date as the day, per
     * AppointmentUtils.hasSameDate.
     */
    fun hasAppointmentAvailable(day: Day): Boolean {
        return AppointmentUtils.hasSameDate(
            day.calendarDay,
            AppointmentUtils.getCalendarDate(startTime)
        )
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(id)
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(imageURL)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppointmentSlot> {
        override fun createFromParcel(parcel: Parcel): AppointmentSlot {
            return AppointmentSlot(parcel)
        }

        override fun newArray(size: Int): Array<AppointmentSlot?> {
            return arrayOfNulls(size)
        }
    }
}
