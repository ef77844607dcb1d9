package com.evdedex.infra.messaging_ui.view.adapter.viewholder

import android.view.View
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.model.Message
import com.evdedex.messaging.model.MessagingChatMessage

/** The consumer's message bubble; a failed one shows its error view, which resends it. */
open class AmsConsumerViewHolder(itemView: View, messageType: MessagingChatMessage.MessageType) : AmsViewHolder(itemView) {
    /**
     * Null when the layout has no error view; then no click listener is set and the bubble cannot
     * be resent.
     */
    @JvmField protected var mMessageErrorView: View? = itemView.findViewById(R.id.lpui_message_error)

    init {
        // Reads mMessage at click time, so the message bound then is resent; before the first bind
        // a click does nothing.
        mMessageErrorView?.setOnClickListener { mMessage?.let { resend(it, messageType) } }
    }

    /** Sends the failed [message] again; text is not kept as failed, so only file bubbles resend. */
    protected open fun resend(message: Message, messageType: MessagingChatMessage.MessageType): Int = 0

    override fun updateContentDescription() =
        setContentDescription("${getContext().getString(R.string.lp_accessibility_you)}: ${getAccessibilityMessage()}, $mTimestampAccessibilityString")
}
