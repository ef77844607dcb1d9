/*
 * Renders one agent message into a reused bubble. bind picks the text view or the structured
 * content container by message type, then calls the base bind. setMessageText reshapes form and
 * markdown-link text. MessagesAdapter sets the nickname and avatar before bind and the quick
 * replies after it. The stored nickname feeds the spoken content description.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder

import android.graphics.PorterDuff
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.model.MessageOption
import com.evdedex.infra.ui.view.utils.picasso.CircleTransform
import com.evdedex.infra.utils.PicassoUtils
import com.evdedex.lp_structured_content.StructuredContentHandler
import com.evdedex.lp_structured_content.ui.OnSCActionClickListener
import com.evdedex.messaging.controller.ConversationController
import com.evdedex.messaging.model.MessagingChatMessage
import com.evdedex.messaging.model.MessagingChatMessage.MessageType
import org.json.JSONObject

/**
 * The agent's message bubble: the agent's avatar and name, and quick-reply options (the welcome
 * message's). A link is clickable, a markdown link shows its text, a secure form invitation its
 * title, and structured content is rendered in the bubble, its actions handed to [actionListener].
 */
open class AmsAgentViewHolder(itemView: View) : AmsViewHolder(itemView) {
    /**
     * Kept for updateContentDescription, which reads it out after the agent label.
     */
    @JvmField protected var mAgentNickName: String? = null
    private val avatar: ImageView = itemView.findViewById(R.id.lpui_agent_bubbleAvatar)
    private val quickReplies: LinearLayout = itemView.findViewById(R.id.lpui_quick_replies)
    private val structuredContent: ConstraintLayout? = itemView.findViewById(R.id.lpui_structured_content)
    var actionListener: OnSCActionClickListener? = null

    override fun bind(message: MessagingChatMessage) {
        // Reset to 0 for other types because holders are reused; only AGENT_URL gets web links
        // turned into links.
        mMessageTextView.autoLinkMask = if (message.messageType == MessageType.AGENT_URL) Linkify.WEB_URLS else 0
        mMessageTextView.movementMethod = LinkMovementMethod.getInstance()
        // Clears the previous message's rendering, which a reused holder would otherwise still
        // show.
        structuredContent?.removeAllViews()
        val sc = message.messageType == MessageType.AGENT_STRUCTURED_CONTENT
        structuredContent?.visibility = if (sc) View.VISIBLE else View.GONE
        mMessageTextView.visibility = if (sc) View.GONE else View.VISIBLE
        // Each bind builds a new handler. runCatching swallows text that is not valid JSON or
        // fails to load, leaving the container empty.
        if (sc) StructuredContentHandler(getContext(), actionListener, null, null).run {
            setLayoutContainer(structuredContent)
            runCatching { load(JSONObject(message.message)) }
        }
        super.bind(message)
    }

    override fun setMessageText(messageText: String?, editedMessage: Boolean) {
        // For AGENT_FORM the title field of the JSON text is shown; invalid JSON or a missing
        // title yields null.
        super.setMessageText(if (mMessage?.messageType == MessageType.AGENT_FORM) runCatching { JSONObject(messageText!!).getString("title") }.getOrNull() else messageText, editedMessage)
        // The text is HTML-encoded first, then every MARKDOWN_LINK match becomes an anchor with
        // group 2 as its href and group 1 as its text, and fromHtml renders the result.
        if (mMessage?.messageType == MessageType.AGENT_MARKDOWN_HYPERLINK) mMessageTextView.text = HtmlCompat.fromHtml(ConversationController.MARKDOWN_LINK
            .replace(TextUtils.htmlEncode(messageText.orEmpty())) { "<a href=\"${it.groupValues[2]}\">${it.groupValues[1]}</a>" }, 0)
    }

    open fun setAgentNickName(agentNickName: String?) {
        mAgentNickName = agentNickName
    }

    open fun setAgentAvatar(agentAvatarUrl: String?) {
        // The default icon is set first, so a reused holder never keeps the previous agent's
        // picture.
        avatar.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar)
        if (agentAvatarUrl.isNullOrEmpty()) {
            // Without a URL the default icon is tinted. With a URL the tint is cleared and the
            // loaded image is cropped to a circle.
            avatar.setColorFilter(ContextCompat.getColor(getContext(), R.color.agent_avatar_icon_color), PorterDuff.Mode.MULTIPLY)
        } else {
            avatar.colorFilter = null
            PicassoUtils.get(getContext()).load(agentAvatarUrl).noPlaceholder().transform(CircleTransform()).into(avatar)
        }
    }

    /** One button per option; pressing it hands the option's value to [onPressed]. */
    fun setQuickReplies(options: List<MessageOption>, onPressed: (String) -> Unit) {
        // Old buttons are removed first, so an empty list leaves none.
        quickReplies.removeAllViews()
        options.forEach { option ->
            quickReplies.addView(Button(getContext()).apply { text = option.displayText; setOnClickListener { onPressed(option.value) } })
        }
    }

    /**
     * Reads as the agent label, the nickname (empty if unset), the message and the timestamp text.
     */
    override fun updateContentDescription() = setContentDescription(
        "${getContext().getString(R.string.lp_accessibility_agent)} ${mAgentNickName.orEmpty()}: ${getAccessibilityMessage()}, $mTimestampAccessibilityString")
}
