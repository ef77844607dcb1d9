package com.evdedex.infra.messaging_ui.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.uicomponents.list.header.DateHeaderHelper
import com.evdedex.infra.messaging_ui.utils.markAsAccessibilityHeading
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsAgentViewHolder
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsConsumerViewHolder
import com.evdedex.infra.model.MessageOption
import com.evdedex.messaging.model.AgentData
import com.evdedex.messaging.model.FullMessageRow
import com.evdedex.messaging.model.MessagingChatMessage
import com.evdedex.messaging.model.MessagingChatMessage.MessageType

/**
 * The conversation list: the messages, oldest first, with a date header (DateHeaderHelper) before
 * each day's first message. The [welcome] message shows its [options] while it is the last row;
 * pressing one hands its value to [onOption].
 */
class MessagesAdapter(context: Context, private val onOption: (String) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), DateHeaderHelper.OnDateHeaderChangedListener {

    val rows = ArrayList<FullMessageRow>()
    var welcome: MessagingChatMessage? = null
    var options: List<MessageOption> = emptyList()
    var agent: AgentData? = null
    private val headers = DateHeaderHelper(context)

    /** Shows [messages]; returns those that were not shown before. */
    fun setMessages(messages: List<MessagingChatMessage>): List<MessagingChatMessage> {
        val shown = rows.map { it.messagingChatMessage }.filter { it.messageType != MessageType.DATE_HEADER }
        val added = messages.filter { message -> shown.none { it.eventId == message.eventId } }
        if (shown.size + added.size == messages.size && messages.take(shown.size).map { it.eventId } == shown.map { it.eventId }) {
            added.forEach { rows.add(FullMessageRow(it)) }
        } else {
            rows.clear()
            headers.clearDateHeaders()
            messages.forEach { rows.add(FullMessageRow(it)) }
        }
        headers.observeHeaderChanging(rows, this)
        notifyDataSetChanged()
        return added
    }

    override fun onDateHeaderAdded(position: Int, messageRow: FullMessageRow) = rows.add(position, messageRow)

    override fun onDateHeaderMoved(oldPosition: Int, newPosition: Int) = rows.add(newPosition, rows.removeAt(oldPosition))

    override fun onDateHeaderRemoved(position: Int) {
        rows.removeAt(position)
    }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = rows[position].messagingChatMessage.messageType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate = { layout: Int -> LayoutInflater.from(parent.context).inflate(layout, parent, false) }
        return when (MessageType.values()[viewType]) {
            MessageType.DATE_HEADER -> object : RecyclerView.ViewHolder(inflate(R.layout.lpmessaging_ui_date_header)) {}
            MessageType.CONSUMER -> AmsConsumerViewHolder(inflate(R.layout.lpmessaging_ui_consumer_bubble), MessageType.CONSUMER)
            else -> AmsAgentViewHolder(inflate(R.layout.lpmessaging_ui_agent_bubble))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = rows[position].messagingChatMessage
        when (holder) {
            is AmsConsumerViewHolder -> holder.bind(message)
            is AmsAgentViewHolder -> {
                holder.setAgentNickName(if (message === welcome) null else agent?.nickName)
                holder.setAgentAvatar(if (message === welcome) null else agent?.avatarUrl)
                holder.bind(message)
                holder.setQuickReplies(if (message === welcome && position == rows.lastIndex) options else emptyList(), onOption)
            }
            else -> (holder.itemView as TextView).apply { text = message.message; markAsAccessibilityHeading() }
        }
    }
}
