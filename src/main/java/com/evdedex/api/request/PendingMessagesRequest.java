/*
 * Defines a request of message type GeneralType that writes nothing into its JSON, paired with a
 * Response whose Body has no fields.
 */
package com.evdedex.api.request;

import com.evdedex.api.response.AbstractResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingMessagesRequest extends AbstractRequest{

    public static final String GENERAL_TYPE = "GeneralType";

    @Override
    public String getMessageType() {
        return GENERAL_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        //do nothing
    }

    public static class Response extends AbstractResponse<Response.Body> {

        public class Body {

        }

        public Body body = new Body();

        /**
         * All parsing is left to AbstractResponse; the Body stays empty whatever the payload
         * holds.
         */
        public Response(JSONObject json) throws JSONException {
            super(json);
        }

        @Override
        public Body getBody() {
            return body;
        }
    }

}
