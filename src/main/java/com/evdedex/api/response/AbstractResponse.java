package com.evdedex.api.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response from the conversation socket: {"kind": "resp", "reqId", "code", "type", "body"}.
 */
public abstract class AbstractResponse<T> {
    public final long reqId;
    public final int code;

    public AbstractResponse(JSONObject json) throws JSONException {
        // reqId is required; getLong throws JSONException when it is missing.
        reqId = json.getLong("reqId");
        // optInt: a missing code reads as 0.
        code = json.optInt("code");
    }

    public abstract T getBody();
}
