package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.messaging.model.MessagingChatMessage;

/** The consumer's message bubble. */
public class AmsConsumerViewHolder extends AmsViewHolder {

    public AmsConsumerViewHolder(@NonNull View itemView, MessagingChatMessage.MessageType messageType) {
        super(itemView);
    }

    @Override
    public void updateContentDescription() {
        setContentDescription(getContext().getString(R.string.lp_accessibility_you) + ": " + getAccessibilityMessage() + ", " + mTimestampAccessibilityString);
    }
}
