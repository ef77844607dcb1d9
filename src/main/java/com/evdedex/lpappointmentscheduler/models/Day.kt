/*
 * Pairs a calendar date with whether it can be chosen. writeToParcel stores the Calendar with
 * writeValue, then the flag as one byte (1 for active, 0 for not). The Parcel constructor reads
 * them back in that same order.
 */
package com.evdedex.lpappointmentscheduler.models

import android.os.Parcel
import android.os.Parcelable

import java.util.Calendar

data class Day(
    val calendarDay: Calendar,
    val isActiveDay: Boolean
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readValue(Calendar::class.java.classLoader) as Calendar,
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(calendarDay)
        parcel.writeByte(if (isActiveDay) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Day> {
        override fun createFromParcel(parcel: Parcel): Day {
            return Day(parcel)
        }

        override fun newArray(size: Int): Array<Day?> {
            return arrayOfNulls(size)
        }
    }
}
