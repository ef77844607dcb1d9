package com.evdedex.infra.messaging_ui.view.adapter.viewholder

import android.graphics.PorterDuff
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.model.MessageOption
import com.evdedex.infra.ui.view.utils.picasso.CircleTransform
import com.evdedex.infra.utils.PicassoUtils

/** The agent's message bubble: the agent's avatar and name, and quick-reply options (the welcome message's). */
open class AmsAgentViewHolder(itemView: View) : AmsViewHolder(itemView) {
    @JvmField protected var mAgentNickName: String? = null
    private val avatar: ImageView = itemView.findViewById(R.id.lpui_agent_bubbleAvatar)
    private val quickReplies: LinearLayout = itemView.findViewById(R.id.lpui_quick_replies)

    open fun setAgentNickName(agentNickName: String?) {
        mAgentNickName = agentNickName
    }

    open fun setAgentAvatar(agentAvatarUrl: String?) {
        avatar.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar)
        if (agentAvatarUrl.isNullOrEmpty()) {
            avatar.setColorFilter(ContextCompat.getColor(getContext(), R.color.agent_avatar_icon_color), PorterDuff.Mode.MULTIPLY)
        } else {
            avatar.colorFilter = null
            PicassoUtils.get(getContext()).load(agentAvatarUrl).noPlaceholder().transform(CircleTransform()).into(avatar)
        }
    }

    /** One button per option; pressing it hands the option's value to [onPressed]. */
    fun setQuickReplies(options: List<MessageOption>, onPressed: (String) -> Unit) {
        quickReplies.removeAllViews()
        options.forEach { option ->
            quickReplies.addView(Button(getContext()).apply { text = option.displayText; setOnClickListener { onPressed(option.value) } })
        }
    }

    override fun updateContentDescription() = setContentDescription(
        "${getContext().getString(R.string.lp_accessibility_agent)} ${mAgentNickName.orEmpty()}: ${getAccessibilityMessage()}, $mTimestampAccessibilityString")
}
