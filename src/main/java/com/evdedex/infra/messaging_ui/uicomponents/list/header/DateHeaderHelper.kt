/*
 * Works out where date headers belong in a list of message rows and reports each add or move to a
 * listener, without changing the list itself. observeHeaderChanging first pins the first row's day
 * header to position 0, then applyListChanges walks the rows and places a header wherever the day
 * changes. A map from day-start timestamp to header position, and the list size seen on the last
 * call, persist between calls, so reported old positions are shifted by how much the list changed.
 * The Context is weakly held, and once it is gone no new headers are built.
 */
package com.evdedex.infra.messaging_ui.uicomponents.list.header

import android.content.Context
import com.evdedex.infra.utils.DateUtils
import com.evdedex.messaging.model.FullMessageRow
import com.evdedex.messaging.model.MessagingChatMessage
import java.lang.ref.WeakReference
import kotlin.math.abs

class DateHeaderHelper(context: Context) {

    private val contextRef = WeakReference<Context>(context)

    /**
     * Maps a day-start timestamp to the position last recorded for its header, with one entry per
     * day.
     */
    private val _headersPositionsMap: MutableMap<Long, Int> = hashMapOf()
    val headers: Map<Long, Int> get() = _headersPositionsMap

    /**
     * Row count plus headers added, as of the previous call; it is compared with the new size to
     * shift old positions.
     */
    private var _knownListSize: Int = 0

    interface OnDateHeaderChangedListener {
        fun onDateHeaderAdded(position: Int, messageRow: FullMessageRow)
        fun onDateHeaderMoved(oldPosition: Int, newPosition: Int)
        fun onDateHeaderRemoved(position: Int)
    }

    fun observeHeaderChanging(
        rows: List<FullMessageRow>,
        onDateHeaderChangedListener: OnDateHeaderChangedListener
    ) {
        // Shift applied to stored positions. For example, with a known size of 6 and 9 rows now,
        // this is 3, and adding a top header below makes it 4.
        var addedHeaderOverrideCount = abs(rows.size - _knownListSize)

        val firstRow = rows.firstOrNull()

        firstRow
            ?.takeIf { !it.isDateHeader() }
            ?.takeIf {
                it.messagingChatMessage.messageType != MessagingChatMessage.MessageType.LOADING
            }
            ?.takeIf {
                it.messagingChatMessage.messageType != MessagingChatMessage.MessageType.UNREAD_INDICATOR
            }
            ?.let { firstRowWithTimestamp ->
                val firstRowTimestamp =
                    firstRowWithTimestamp.getTimestamp().getAsDayTimestamp()
                val currentPosition = _headersPositionsMap[firstRowTimestamp]

                if (currentPosition == null) {
                    // This return leaves observeHeaderChanging entirely, so applyListChanges does
                    // not run and the known size keeps its old value.
                    val context = contextRef.get() ?: return
                    val finalHeader = headerOfTimeStamp(context, firstRowTimestamp) ?: return

                    // No header yet for the first row's day: add it at the top
                    onDateHeaderChangedListener.onDateHeaderAdded(0, finalHeader)
                    _headersPositionsMap[firstRowTimestamp] = 0
                    addedHeaderOverrideCount++

                } else if (currentPosition != 0) {
                    // The first row's day header is elsewhere: move it to the top
                    onDateHeaderChangedListener.onDateHeaderMoved(currentPosition + addedHeaderOverrideCount, 0)
                    _headersPositionsMap[firstRowTimestamp] = 0
                }
            }

        val headersCount = applyListChanges(addedHeaderOverrideCount, rows, onDateHeaderChangedListener)
        _knownListSize = rows.size + headersCount
    }

    fun clearDateHeaders() {
        _headersPositionsMap.clear()
    }

    private fun headerOfTimeStamp(context: Context, timestamp: Long): FullMessageRow? {
        return FullMessageRow.createDateHeader(timestamp, context.getFormattedTimestamp(timestamp))
    }

    private fun applyListChanges(
        addedHeaderOverrideCount: Int,
        rows: List<FullMessageRow>,
        onDateHeaderChangedListener: OnDateHeaderChangedListener
    ): Int {
        var headersCount = 0

        // Walking from the end means an insertion does not shift any lower index still to be
        // visited; index 0 is skipped because the caller handles the first row's header.
        for (index in rows.lastIndex downTo 1) {
            val row = rows[index]
            val previousRow = rows[index - 1]

            if (!row.isDateHeader() && !row.isSentInTheSameDayAs(previousRow)) {
                val timeStamp = row.getTimestamp()
                val timestampDay = timeStamp.getAsDayTimestamp()
                val currentPosition = _headersPositionsMap[timestampDay]

                if (currentPosition == null) {
                    contextRef.get()?.let { context ->
                        val header = headerOfTimeStamp(context, timestampDay) ?: return@let
                        onDateHeaderChangedListener.onDateHeaderAdded(index, header)
                        headersCount++
                        _headersPositionsMap[timestampDay] = index
                    }
                } else {
                    // position moved because date header added on top of the list
                    val newHeaderPosition =
                        currentPosition + addedHeaderOverrideCount - headersCount
                    if (newHeaderPosition != index) {
                        onDateHeaderChangedListener.onDateHeaderMoved(currentPosition + addedHeaderOverrideCount, index - headersCount)
                        _headersPositionsMap[timestampDay] = index
                    }
                }
            }
        }

        return headersCount
    }

    private fun FullMessageRow.isSentInTheSameDayAs(other: FullMessageRow): Boolean =
        this.getTimestamp().getAsDayTimestamp() == other.getTimestamp().getAsDayTimestamp()

    private fun Long.getAsDayTimestamp(): Long = DateUtils.getBeginningOfDayTime(this)

    private fun FullMessageRow.getTimestamp(): Long = this.messagingChatMessage.timeStamp

    private fun FullMessageRow.isDateHeader(): Boolean =
        this.messagingChatMessage.messageType == MessagingChatMessage.MessageType.DATE_HEADER
}
