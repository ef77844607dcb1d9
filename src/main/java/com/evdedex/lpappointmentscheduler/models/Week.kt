/*
 * Groups a list of Day values into one calendar row and makes it Parcelable. writeToParcel writes
 * the list, and the Parcel constructor reads it back in the same order.
 */
package com.evdedex.lpappointmentscheduler.models

import android.os.Parcel
import android.os.Parcelable

data class Week(var days: ArrayList<Day>) : Parcelable {
    constructor(parcel: Parcel) : this(
            ArrayList<Day>().apply { parcel.readList(this, Day::class.java.classLoader) }) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(days)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Week> {
        override fun createFromParcel(parcel: Parcel): Week {
            return Week(parcel)
        }

        override fun newArray(size: Int): Array<Week?> {
            return arrayOfNulls(size)
        }
    }
}
