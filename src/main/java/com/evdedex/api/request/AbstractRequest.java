package com.evdedex.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A request for the conversation socket: {"kind": "req", "id", "type", "body"}. Subclasses give
 * the type and fill the body in toJson.
 */
public abstract class AbstractRequest {
    /**
     * Shared by every request type and starts at 1. getAndIncrement is atomic, so requests made on
     * different threads never share an id.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long requestId = NEXT_ID.getAndIncrement();
    protected JSONObject body = new JSONObject();

    public long getRequestId() {
        return requestId;
    }

    public abstract String getMessageType();

    protected abstract void toJson(JSONObject json) throws JSONException;

    /** The request as sent on the socket. */
    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", "req");
        json.put("id", requestId);
        json.put("type", getMessageType());
        json.put("body", body);
        // Runs after the envelope is set. body is already placed by reference, so whatever toJson
        // puts into body appears in the output.
        toJson(json);
        return json.toString();
    }
}
