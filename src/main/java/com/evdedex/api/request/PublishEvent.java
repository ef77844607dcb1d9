package com.evdedex.api.request;

import com.evdedex.messaging.utils.MessagingConst;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that publishes the consumer's text message in a conversation, under the event id the
 * consumer's copy is stored with.
 */
public class PublishEvent extends AbstractRequest {
    private final String conversationId;
    private final String eventId;
    private final String message;

    public PublishEvent(String conversationId, String eventId, String message) {
        this.conversationId = conversationId;
        this.eventId = eventId;
        this.message = message;
    }

    @Override
    public String getMessageType() {
        return "ms.PublishEvent";
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        body.put("conversationId", conversationId);
        body.put("eventId", eventId);
        body.put(MessagingConst.KEY_EVENT, new JSONObject()
                .put(MessagingConst.KEY_TYPE, MessagingConst.VALUE_CONTENT_EVENT)
                .put(MessagingConst.KEY_CONTENT_TYPE, MessagingConst.VALUE_TEXT_PLAIN)
                .put(MessagingConst.KEY_MESSAGE, message));
    }
}
