/*
 * Keeps one flat list of rows for a RecyclerView. setMessages either appends only new messages or
 * rebuilds the list, then lets DateHeaderHelper insert, move or remove header rows through the
 * three callbacks. A row's MessageType ordinal is its view type, which picks the bubble holder.
 * Binding fills each holder from the agent, welcome, options, brand and file lookup that
 * ConversationActivity assigns.
 */
package com.evdedex.infra.messaging_ui.view.adapter

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdedex.infra.database.tables.FilesTable
import com.evdedex.infra.database.tables.FilesTable.LoadStatus
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.uicomponents.list.header.DateHeaderHelper
import com.evdedex.infra.messaging_ui.utils.markAsAccessibilityHeading
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsAgentViewHolder
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsCoBrowseViewHolder
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsConsumerFileViewHolder
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsConsumerViewHolder
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsDownloadableFileViewProcessor
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsViewHolder
import com.evdedex.infra.model.MessageOption
import com.evdedex.lp_structured_content.ui.OnSCActionClickListener
import com.evdedex.messaging.background.CoBrowseManager
import com.evdedex.messaging.model.AgentData
import com.evdedex.messaging.model.FullMessageRow
import com.evdedex.messaging.model.MessagingChatMessage
import com.evdedex.messaging.model.MessagingChatMessage.MessageType
import org.json.JSONObject
import java.io.File

/**
 * The conversation list: the messages, oldest first, with a date header (DateHeaderHelper) before
 * each day's first message. The [welcome] message shows its [options] while it is the last row;
 * pressing one hands its value to [onOption]. Structured content's actions go to [onAction]; a
 * consumer file row shows its file ([files]) and load status; a co-browse row shows its dialog
 * while CoBrowseManager keeps it for [brandId], and takes no height once it is closed.
 */
class MessagesAdapter(context: Context, private val onOption: (String) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), DateHeaderHelper.OnDateHeaderChangedListener {

    /**
     * Holds message rows and header rows together, so positions map directly to adapter positions.
     */
    val rows = ArrayList<FullMessageRow>()
    var welcome: MessagingChatMessage? = null
    var options: List<MessageOption> = emptyList()
    var agent: AgentData? = null
    var brandId = ""
    var onAction: (JSONObject) -> Unit = {}
    /**
     * The default finds no file, so such rows bind as NOT_STARTED.
     */
    var files: (String?) -> FilesTable.File? = { null }
    private val headers = DateHeaderHelper(context)

    /** Shows [messages]; returns those that were not shown before. */
    fun setMessages(messages: List<MessagingChatMessage>): List<MessagingChatMessage> {
        // Header rows are left out so the comparison below is between messages only.
        val shown = rows.map { it.messagingChatMessage }.filter { it.messageType != MessageType.DATE_HEADER }
        // Matched by eventId, so a message counts as shown if any shown message has the same id.
        val added = messages.filter { message -> shown.none { it.eventId == message.eventId } }
        // Appends only when the shown messages are, in order, the first entries of the new list
        // and the rest are new. Shown [a, b] with [a, b, c] appends c; [a, c, b] fails the prefix
        // check and rebuilds.
        if (shown.size + added.size == messages.size && messages.take(shown.size).map { it.eventId } == shown.map { it.eventId }) {
            added.forEach { rows.add(FullMessageRow(it)) }
        } else {
            rows.clear()
            // Headers are cleared with the rows so the helper re-creates them for the new list.
            headers.clearDateHeaders()
            messages.forEach { rows.add(FullMessageRow(it)) }
        }
        // Runs after the rows change; its callbacks below insert, move or remove header rows in
        // place.
        headers.observeHeaderChanging(rows, this)
        notifyDataSetChanged()
        return added
    }

    override fun onDateHeaderAdded(position: Int, messageRow: FullMessageRow) = rows.add(position, messageRow)

    /**
     * The new index applies to the list after the removal.
     */
    override fun onDateHeaderMoved(oldPosition: Int, newPosition: Int) = rows.add(newPosition, rows.removeAt(oldPosition))

    override fun onDateHeaderRemoved(position: Int) {
        rows.removeAt(position)
    }

    override fun getItemCount() = rows.size

    /**
     * The ordinal is turned back into the MessageType in onCreateViewHolder, so both depend on the
     * same enum order.
     */
    override fun getItemViewType(position: Int) = rows[position].messagingChatMessage.messageType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate = { layout: Int -> LayoutInflater.from(parent.context).inflate(layout, parent, false) }
        return when (val type = MessageType.values()[viewType]) {
            // The else branch in onBindViewHolder casts this holder's itemView to TextView, so the
            // header layout's root must be a TextView.
            MessageType.DATE_HEADER -> object : RecyclerView.ViewHolder(inflate(R.layout.lpmessaging_ui_date_header)) {}
            MessageType.CONSUMER -> AmsConsumerViewHolder(inflate(R.layout.lpmessaging_ui_consumer_bubble), MessageType.CONSUMER)
            MessageType.CONSUMER_IMAGE, MessageType.CONSUMER_DOCUMENT -> AmsConsumerFileViewHolder(inflate(R.layout.lpmessaging_ui_consumer_file_bubble), type)
            MessageType.COBROWSE -> AmsCoBrowseViewHolder(inflate(R.layout.lpmessaging_ui_cobrowse_bubble))
            else -> AmsAgentViewHolder(inflate(R.layout.lpmessaging_ui_agent_bubble)).apply {
                actionListener = object : OnSCActionClickListener {
                    // Reads onAction at click time, so a listener assigned after the holder was
                    // created still gets the click.
                    override fun onClick(click: JSONObject) = onAction(click)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = rows[position].messagingChatMessage
        when (holder) {
            is AmsConsumerFileViewHolder -> bindFile(holder, message)
            is AmsConsumerViewHolder -> holder.bind(message)
            is AmsCoBrowseViewHolder -> {
                val metadata = CoBrowseManager.instance.getMetadata(brandId, message.eventId)
                // With no metadata the bubble is hidden and no dialog is set.
                holder.setVisibility(metadata != null)
                metadata?.let { holder.setMetadata(it, brandId) }
                holder.setAgentNickName(agent?.nickName)
                holder.setAgentAvatar(agent?.avatarUrl)
                holder.bind(message)
            }
            is AmsAgentViewHolder -> {
                // The welcome is shown without the agent's name or avatar.
                holder.setAgentNickName(if (message === welcome) null else agent?.nickName)
                holder.setAgentAvatar(if (message === welcome) null else agent?.avatarUrl)
                holder.bind(message)
                // Options appear only while the welcome is the last row; any later message clears
                // them on the next bind.
                holder.setQuickReplies(if (message === welcome && position == rows.lastIndex) options else emptyList(), onOption)
            }
            else -> (holder.itemView as TextView).apply { text = message.message; markAsAccessibilityHeading() }
        }
    }

    /** The consumer's file: its preview (an image) or thumbnail (a document) and its load status, read out with the text. */
    private fun bindFile(holder: AmsConsumerFileViewHolder, message: MessagingChatMessage) {
        val file = files(message.eventId)
        // A message with no file row binds as NOT_STARTED.
        val status = file?.loadStatus ?: LoadStatus.NOT_STARTED
        holder.statusText = when (status) {
            // Both request and upload states are read as sending, FAILED as failed, and every
            // other state adds no text.
            LoadStatus.REQUESTING_URL, LoadStatus.UPLOADING -> holder.getContext().getString(R.string.lp_accessibility_sending)
            LoadStatus.FAILED -> holder.getContext().getString(R.string.lp_accessibility_failed)
            else -> ""
        }
        holder.bind(message)
        holder.applyChanges(Bundle().apply {
            // -1 stands in the bundle when there is no file row.
            putLong(AmsDownloadableFileViewProcessor.EXTRA_FILE_ROW_ID, file?.rowId ?: -1)
            putString(AmsDownloadableFileViewProcessor.EXTRA_FILE_TYPE, file?.fileType)
        }, message)
        // A file URI built from the stored local path; it is null when there is no row.
        val uri = file?.let { Uri.fromFile(File(it.localPath)).toString() }
        // A document passes the same URI as the second argument too; an image passes null there.
        holder.setMessageImage(uri, if (message.messageType == MessageType.CONSUMER_DOCUMENT) uri else null, status, file?.fileType.orEmpty())
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? AmsViewHolder)?.recycle()
    }
}
