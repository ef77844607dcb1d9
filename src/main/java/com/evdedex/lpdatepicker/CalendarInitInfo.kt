/*
 * Holds the settings a date picker starts with and carries them through an Android Parcel. The
 * public constructor normalizes its input, and the private constructor reads the fields back in
 * the order writeToParcel writes them.
 */
package com.evdedex.lpdatepicker

import android.os.Parcel
import android.os.Parcelable

class CalendarInitInfo : Parcelable {

    // 150 years of 365 days, in milliseconds
    private val DEFAULT_RANGE = 1000L * 60 * 60 * 24 * 365 * 150
    val type: Type
    val title: String
    val minDate: Long
    val maxDate: Long
    val dateFormat: String

    constructor(
            type: String,
            title: String,
            minDateInMilliSeconds: Long,
            maxDateInMilliSeconds: Long,
            dateFormat: String
    ) {
        // Any type string other than exactly "range", including a different case, becomes SINGLE.
        this.type = if (type == "range") Type.RANGE else Type.SINGLE
        this.title = title
        this.minDate = minDateInMilliSeconds
        // A max earlier than the min is replaced by min plus DEFAULT_RANGE. For example, min 1000
        // with max 500 gives max 1000 + DEFAULT_RANGE, while an equal max is kept.
        this.maxDate =
                if (maxDateInMilliSeconds < minDateInMilliSeconds) minDateInMilliSeconds + DEFAULT_RANGE
                else maxDateInMilliSeconds
        this.dateFormat = dateFormat
    }

    private constructor(parcel: Parcel) {
        // Stores the enum by ordinal, so both sides must use the same Type constant order.
        type = Type.values()[parcel.readInt()]
        title = parcel.readString() ?: ""
        minDate = parcel.readLong()
        maxDate = parcel.readLong()
        dateFormat = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type.ordinal)
        parcel.writeString(title)
        parcel.writeLong(minDate)
        parcel.writeLong(maxDate)
        parcel.writeString(dateFormat)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CalendarInitInfo> {
        override fun createFromParcel(parcel: Parcel) = CalendarInitInfo(parcel)
        override fun newArray(size: Int): Array<CalendarInitInfo?> = arrayOfNulls(size)
    }

}
