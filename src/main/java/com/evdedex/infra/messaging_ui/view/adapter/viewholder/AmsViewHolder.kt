package com.evdedex.infra.messaging_ui.view.adapter.viewholder

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.utils.getAccessibilityMessage
import com.evdedex.infra.model.Message
import com.evdedex.messaging.model.MessagingChatMessage
import java.text.DateFormat
import java.util.Date

/**
 * A message bubble of the conversation list: its text, and a content description that tells who
 * sent it, what it says (AccessbilityUtils), its status and when.
 */
abstract class AmsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    @JvmField protected var mMessageTextView: TextView = itemView.findViewById(R.id.lpui_message_text)
    /**
     * Empty until the first bind.
     */
    @JvmField protected var mTimestampAccessibilityString = ""
    @JvmField protected var mMessage: MessagingChatMessage? = null

    /** The message's status as read out (such as sending or failed); empty when there is none to tell. */
    var statusText = ""

    open fun bind(message: MessagingChatMessage) {
        mMessage = message
        // Time only, in the default locale and time zone in short style (e.g. "3:07 PM" in en-US);
        // the date is not read out.
        mTimestampAccessibilityString = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.timeStamp))
        // Bound text is never marked as edited.
        setMessageText(message.message, false)
        // Runs after mMessage, timestamp and text are set and before the description is built, so
        // state set here is in place when updateContentDescription runs.
        onBind()
        updateContentDescription()
    }

    /** Called by bind once the message is set. */
    open fun onBind() {}

    /** Applies [updates] (extras of the row's message or file) to the bound row. */
    open fun applyChanges(updates: Bundle, currentMsgData: Message) {}

    open fun applyColors() {}

    /** The row leaves the screen, for another message to be bound. */
    open fun recycle() {}

    /**
     * The base ignores editedMessage; subclasses may use it.
     */
    open fun setMessageText(messageText: String?, editedMessage: Boolean) {
        mMessageTextView.text = messageText
    }

    fun getContext(): Context = itemView.context

    fun setContentDescription(contentDescription: String) {
        itemView.contentDescription = contentDescription
    }

    /**
     * Empty when no message is bound or the helper gives null.
     */
    protected fun getAccessibilityMessage() = mMessage?.getAccessibilityMessage(getContext()).orEmpty()

    abstract fun updateContentDescription()
}
