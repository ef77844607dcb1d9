package com.evdedex.api.request;

import com.evdedex.messaging.utils.MessagingConst;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that publishes the consumer's message in a conversation, under the event id the
 * consumer's copy is stored with: text, or another content type (a shared file's JSON).
 */
public class PublishEvent extends AbstractRequest {
    private final String conversationId;
    private final String eventId;
    private final String message;
    private final String contentType;

    /**
     * A text message; it gets the plain-text content type.
     */
    public PublishEvent(String conversationId, String eventId, String message) {
        this(conversationId, eventId, message, MessagingConst.VALUE_TEXT_PLAIN);
    }

    /**
     * For other content, message holds that content as a string, for example a shared file's JSON.
     */
    public PublishEvent(String conversationId, String eventId, String message, String contentType) {
        this.conversationId = conversationId;
        this.eventId = eventId;
        this.message = message;
        this.contentType = contentType;
    }

    @Override
    public String getMessageType() {
        return "ms.PublishEvent";
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        // Fills the shared body. Calling toJsonString again overwrites the same keys, so the
        // output stays the same.
        body.put("conversationId", conversationId);
        body.put("eventId", eventId);
        // The event is a content event that carries the content type and the message.
        body.put(MessagingConst.KEY_EVENT, new JSONObject()
                .put(MessagingConst.KEY_TYPE, MessagingConst.VALUE_CONTENT_EVENT)
                .put(MessagingConst.KEY_CONTENT_TYPE, contentType)
                .put(MessagingConst.KEY_MESSAGE, message));
    }
}
