package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.model.MessageOption;
import com.evdedex.infra.ui.view.utils.picasso.CircleTransform;
import com.evdedex.infra.utils.PicassoUtils;

import java.util.List;

/** The agent's message bubble: the agent's avatar and name, and quick-reply options (the welcome message's). */
public class AmsAgentViewHolder extends AmsViewHolder {

    protected String mAgentNickName;
    private final ImageView mAvatar;
    private final LinearLayout mQuickReplies;

    public AmsAgentViewHolder(@NonNull View itemView) {
        super(itemView);
        mAvatar = itemView.findViewById(R.id.lpui_agent_bubbleAvatar);
        mQuickReplies = itemView.findViewById(R.id.lpui_quick_replies);
    }

    public void setAgentNickName(String agentNickName) {
        mAgentNickName = agentNickName;
    }

    public void setAgentAvatar(String agentAvatarUrl) {
        mAvatar.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar);
        if (TextUtils.isEmpty(agentAvatarUrl)) {
            mAvatar.setColorFilter(ContextCompat.getColor(getContext(), R.color.agent_avatar_icon_color), PorterDuff.Mode.MULTIPLY);
        } else {
            mAvatar.setColorFilter(null);
            PicassoUtils.get(getContext()).load(agentAvatarUrl).noPlaceholder().transform(new CircleTransform()).into(mAvatar);
        }
    }

    /** One button per option; pressing it hands the option's value to [onPressed]. */
    public void setQuickReplies(List<MessageOption> options, Consumer<String> onPressed) {
        mQuickReplies.removeAllViews();
        for (MessageOption option : options) {
            Button button = new Button(getContext());
            button.setText(option.getDisplayText());
            button.setOnClickListener(v -> onPressed.accept(option.getValue()));
            mQuickReplies.addView(button);
        }
    }

    @Override
    public void updateContentDescription() {
        setContentDescription(getContext().getString(R.string.lp_accessibility_agent) + " " + (!TextUtils.isEmpty(mAgentNickName) ? mAgentNickName : "")
                + ": " + getAccessibilityMessage() + ", " + mTimestampAccessibilityString);
    }
}
