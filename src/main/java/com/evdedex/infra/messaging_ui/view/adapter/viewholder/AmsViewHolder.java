package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.utils.AccessbilityUtilsKt;
import com.evdedex.messaging.model.MessagingChatMessage;

import java.text.DateFormat;
import java.util.Date;

/**
 * A message bubble of the conversation list: its text, and a content description that tells who
 * sent it, what it says and when.
 */
public abstract class AmsViewHolder extends RecyclerView.ViewHolder {

    protected TextView mMessageTextView;
    protected String mTimestampAccessibilityString = "";
    protected MessagingChatMessage mMessage;

    public AmsViewHolder(@NonNull View itemView) {
        super(itemView);
        mMessageTextView = itemView.findViewById(R.id.lpui_message_text);
    }

    public void bind(MessagingChatMessage message) {
        mMessage = message;
        mTimestampAccessibilityString = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.getTimeStamp()));
        setMessageText(message.getMessage(), false);
        updateContentDescription();
    }

    public void setMessageText(String messageText, boolean editedMessage) {
        mMessageTextView.setText(messageText);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public void setContentDescription(String contentDescription) {
        itemView.setContentDescription(contentDescription);
    }

    /** The message as read out, from AccessbilityUtils. */
    protected String getAccessibilityMessage() {
        return AccessbilityUtilsKt.getAccessibilityMessage(mMessage, "", getContext());
    }

    public abstract void updateContentDescription();
}
