/*
 * Turns a timestamp into a date header label: localized today or yesterday strings for those days,
 * otherwise a date in the app's date-format resource at short style.
 */
package com.evdedex.infra.messaging_ui.uicomponents.list.header

import android.content.Context
import android.text.format.DateUtils
import com.evdedex.infra.messaging_ui.R
import java.text.DateFormat

internal fun Context.getFormattedTimestamp(timestamp: Long): String {
    // Checked before yesterday, so the current day never gets the yesterday label.
    return if (DateUtils.isToday(timestamp)) {
        resources.getString(R.string.lp_today)
    } else if (com.evdedex.infra.utils.DateUtils.isYesterday(timestamp)) {
        resources.getString(R.string.lp_yesterday)
    } else {
        com.evdedex.infra.utils.DateUtils.getFormattedDate(
            resources.getString(R.string.lp_date_format), DateFormat.SHORT, timestamp
        )
    }
}
