package com.evdedex.infra.messaging_ui.view.adapter.viewholder

import android.view.View
import com.evdedex.infra.messaging_ui.R
import com.evdedex.messaging.model.MessagingChatMessage

/** The consumer's message bubble. */
open class AmsConsumerViewHolder(itemView: View, messageType: MessagingChatMessage.MessageType) : AmsViewHolder(itemView) {
    override fun updateContentDescription() =
        setContentDescription("${getContext().getString(R.string.lp_accessibility_you)}: ${getAccessibilityMessage()}, $mTimestampAccessibilityString")
}
