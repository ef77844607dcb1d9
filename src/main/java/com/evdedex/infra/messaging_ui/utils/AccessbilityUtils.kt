/*
 * Builds the text that screen readers speak for a chat message, choosing by message type how the
 * message and a localized hint are combined. The context-only overload picks the hint and passes
 * it to the two-argument one. Also marks views as accessibility headings across Android versions.
 */
package com.evdedex.infra.messaging_ui.utils

import android.content.Context
import android.os.Build
import android.view.View
import androidx.core.view.ViewCompat
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.messaging_ui.R
import com.evdedex.messaging.controller.ConversationController
import com.evdedex.lp_structured_content.utils.getSCAccessibilityAnnounce
import com.evdedex.messaging.model.MessagingChatMessage
import org.json.JSONObject

private const val TAG = "AccessibilityUtils"

fun MessagingChatMessage.getAccessibilityMessage(
    accessibilityText: String,
    context: Context
): String {
    val accessibilityMessage = when (this.messageType) {
        // For example, the message "Pay now" with the hint "Link" gives "Pay now. Link".
        MessagingChatMessage.MessageType.AGENT_URL -> {
            "${this.message}. $accessibilityText"
        }

        MessagingChatMessage.MessageType.AGENT_FORM -> {
            // Only the form's title field is read; a missing field or bad JSON is logged and
            // yields null, which becomes an empty string.
            runCatching { "${JSONObject(this.message).getString("title")}. $accessibilityText" }.onFailure {
                LPLog.e(
                    TAG,
                    ErrorCode.ERR_000000A2,
                    "JSONException while unpacking Agent Form.",
                    it
                )
            }.getOrNull()
        }

        MessagingChatMessage.MessageType.AGENT_STRUCTURED_CONTENT -> {
            runCatching { getSCAccessibilityAnnounce(JSONObject(this.message), context) }.onFailure {
                LPLog.e(
                    TAG,
                    ErrorCode.ERR_000000A2,
                    "JSONException while unpacking Structure content.",
                    it
                )
            }.getOrNull()
        }

        MessagingChatMessage.MessageType.AGENT_MARKDOWN_HYPERLINK -> {
            // The overload below already puts the link text into accessibilityText, so the message
            // is not repeated.
            accessibilityText
        }

        else -> {
            // Other types read the raw message and ignore accessibilityText.
            this.message
        }
    }

    return accessibilityMessage ?: ""
}

/** The text read out for the message, with what its kind adds: a link's or a form's hint, a markdown link's text. */
fun MessagingChatMessage.getAccessibilityMessage(context: Context): String = getAccessibilityMessage(when (messageType) {
    MessagingChatMessage.MessageType.AGENT_URL -> context.getString(R.string.lp_accessibility_link)
    MessagingChatMessage.MessageType.AGENT_FORM -> context.getString(R.string.lp_accessibility_secure_form)
    // Each match of MARKDOWN_LINK is replaced by its first capture group, and then the link hint
    // is appended.
    MessagingChatMessage.MessageType.AGENT_MARKDOWN_HYPERLINK ->
        ConversationController.MARKDOWN_LINK.replace(message) { it.groupValues[1] } + ". " + context.getString(R.string.lp_accessibility_link)
    else -> ""
}, context)

@Suppress("DEPRECATION")
fun View.markAsAccessibilityHeading(isHeading: Boolean = true) {
    // isAccessibilityHeading exists only from API 28, so older versions go through ViewCompat.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        this.isAccessibilityHeading = isHeading
    } else {
        ViewCompat.setAccessibilityHeading(this, isHeading)
    }
}
