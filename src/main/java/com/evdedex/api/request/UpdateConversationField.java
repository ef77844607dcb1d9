/*
 * Serializes a cm.UpdateConversationField request that changes one conversation field: a dialog's
 * state, the participants, the TTR, the state or stage, or a CSAT rating. Each constructor fills
 * only the fields its kind of update needs. toJson switches on field to pick which of those fields
 * to write, so the field string passed in must match the data supplied. Every body carries the
 * conversation id. Participant changes produce an array under conversationField, and every other
 * case produces a single object.
 */
package com.evdedex.api.request;

import com.evdedex.api.response.types.CloseReason;
import com.evdedex.api.response.types.ConversationState;
import com.evdedex.api.response.types.CsatStatus;
import com.evdedex.api.response.types.DialogState;
import com.evdedex.api.response.types.TTRType;
import com.evdedex.messaging.model.AmsDialogs;
import com.evdedex.messaging.model.ConversationField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateConversationField extends AbstractRequest {

    public static final String UPDATE_CONVERSATION_FIELD_TYPE = "cm.UpdateConversationField";
    public static final String DIALOG_CHANGE_FIELD = "DialogChange";
    public static final String PARTICIPANTS_CHANGE_FIELD = "ParticipantsChange";
    public static final String TTR_FIELD = "TTRField";
    private static final String UPDATE = "UPDATE";

    private static final String DIALOG = "dialog";
    private static final String DIALOG_ID = "dialogId";
    private static final String STATE = "state";
    private static final String CLOSED_BY = "closedBy";
    private static final String TTR_VALUE = "value";
    private static final String USER_ID = "userId";
    private static final String ROLE = "role";
    @Deprecated
    private static final String CONVERSATION_STATE_FIELD = "ConversationStateField";
    private static final String TYPE = "type";

    public static final String CONVERSATION_ID = "conversationId";
    public static final String FIELD = "field";
    public static final String CONVERSATION_FIELD = "conversationField";
    public static final String CONVERSATION_CSAT = "csatRate";
    public static final String CONVERSATION_CSAT_RATE = "CSATRate";
    public static final String CONVERSATION_CSAT_STATUS = "status";
    public static final String CONVERSATION_CSAT_YESNO_VALUE = "csatResolutionConfirmation";

    @Deprecated
    public static final String CONVERSATION_STATE = "conversationState";
    public static final String TTR = "ttrType";
    public static final String CONVERSATION_STAGE = "stage";
    public static final String CONVERSATION_STAGE_FIELD = "Stage";


    public String conversationId;
    public String dialogId;
    public String field;
    public String type;
    public ConversationState conversationState;
    public int csatNumberOfStars;
    public int csatYesNoValue;
    public CsatStatus csatStatus;
    public TTRType ttrType;
    public int ttrValue;
    public DialogState dialogState;
    private String closingCause;
    private List<ConversationField> conversationFieldList;

    /**
     * Returns "Stage" when AmsDialogs reports dialog support, otherwise the deprecated
     * "ConversationStateField". toJson handles both names, writing the state under the stage key
     * or the conversationState key respectively.
     */
    public static String CONVERSATION_STATE_FIELD() {
        return AmsDialogs.isUmsSupportingDialogs() ? CONVERSATION_STAGE_FIELD : CONVERSATION_STATE_FIELD;
    }

    /**
     * Only this constructor sets type to UPDATE. type is written only in the DialogChange case, so
     * the other constructors leave it null.
     */
    public UpdateConversationField(String dialogId, String conversationId, String field, String closingCause, DialogState dialogState) {
        this.type = UPDATE;
        this.closingCause = closingCause;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.field = field;
        this.dialogState = dialogState;
    }

    public UpdateConversationField(String conversationId, String field, ConversationState conversationState) {
        this.conversationId = conversationId;
        this.field = field;
        this.conversationState = conversationState;
    }

    public UpdateConversationField(String conversationId, String field, int csatNumberOfStars, int csatYesNoValue, CsatStatus csatStatus) {
        this.conversationId = conversationId;
        this.field = field;
        this.csatNumberOfStars = csatNumberOfStars;
        this.csatYesNoValue = csatYesNoValue;
        this.csatStatus = csatStatus;
    }

    public UpdateConversationField(String conversationId, String field, TTRType ttrType, int value) {
        this.conversationId = conversationId;
        this.field = field;
        this.ttrType = ttrType;
        this.ttrValue = value;
    }

    public UpdateConversationField(String conversationId, String field, ArrayList<ConversationField> conversationFieldList) {
        this.conversationId = conversationId;
        this.field = field;
        this.conversationFieldList = conversationFieldList;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        body.put(CONVERSATION_ID, conversationId);
        JSONObject conversationFieldObject = new JSONObject();
        JSONArray conversationFieldJsonArray = new JSONArray();

        // A field that matches no case leaves conversationFieldObject empty, and that empty object
        // is still sent.
        switch (field) {
            case DIALOG_CHANGE_FIELD:
                conversationFieldObject.put(FIELD, field);
                JSONObject dialog = new JSONObject();
                dialog.put(DIALOG_ID, dialogId);
                dialog.put(STATE, dialogState.name());
                // closedBy is added only for a CLOSE state, and it always names the consumer.
                if(dialogState == DialogState.CLOSE){
                    dialog.put(CLOSED_BY, CloseReason.CONSUMER.name());
                }
                conversationFieldObject.put(CONVERSATION_ID, conversationId);
                conversationFieldObject.put(TYPE, type);
                conversationFieldObject.put(DIALOG, dialog);
                break;
            case PARTICIPANTS_CHANGE_FIELD:
                // Builds one object per participant, each tagged ParticipantsChange with that
                // participant's type, user id and role; an empty list yields an empty array.
                for (ConversationField conversationField : conversationFieldList) {
                    JSONObject tmpConversationFieldObject = new JSONObject();
                    tmpConversationFieldObject.put(FIELD, PARTICIPANTS_CHANGE_FIELD);
                    tmpConversationFieldObject.put(TYPE, conversationField.getType());
                    tmpConversationFieldObject.put(USER_ID, conversationField.getUserId());
                    tmpConversationFieldObject.put(ROLE, conversationField.getRole());
                    conversationFieldJsonArray.put(tmpConversationFieldObject);
                }
                break;
            case TTR_FIELD:
                conversationFieldObject.put(FIELD, field);
                conversationFieldObject.put(TTR, ttrType.name());
                conversationFieldObject.put(TTR_VALUE, ttrValue);
                break;
            // Matches the deprecated private constant directly, so this case and the Stage case
            // below cover both names that CONVERSATION_STATE_FIELD() can return.
            case CONVERSATION_STATE_FIELD:
                conversationFieldObject.put(FIELD, field);
                conversationFieldObject.put(CONVERSATION_STATE, conversationState.name());
                break;
            case CONVERSATION_STAGE_FIELD:
                conversationFieldObject.put(FIELD, field);
                conversationFieldObject.put(CONVERSATION_STAGE, conversationState.name());
                break;
            case CONVERSATION_CSAT_RATE:
                conversationFieldObject.put(FIELD, field);

                // -1 means no yes/no answer and leaves the key out. Any value above -1 is sent as
                // a boolean that is true only for 1; for example 0 gives false, 1 gives true and 2
                // gives false.
                if ((csatYesNoValue > -1)) {
                    conversationFieldObject.put(CONVERSATION_CSAT_YESNO_VALUE, csatYesNoValue == 1);
                }

                // -1 stars is sent as JSON null, so the csatRate key is present without a rating;
                // any other count, such as 4, is sent as the number.
                if (csatNumberOfStars == -1) {
                    conversationFieldObject.put(CONVERSATION_CSAT, JSONObject.NULL);
                } else {
                    conversationFieldObject.put(CONVERSATION_CSAT, csatNumberOfStars);
                }

                // The status is written in every CSAT update, whether or not a rating or yes/no
                // answer was given.
                conversationFieldObject.put(CONVERSATION_CSAT_STATUS, csatStatus.name());
                break;
            default:
                break;
        }

        // Only participant changes use the array. All other fields, including unmatched ones, send
        // the single object built above.
        if (field.equals(PARTICIPANTS_CHANGE_FIELD)) {
            body.put(CONVERSATION_FIELD, conversationFieldJsonArray);
        } else {
            body.put(CONVERSATION_FIELD, conversationFieldObject);
        }
        json.put("body", body);
    }

    @Override
    public String getMessageType() {
        return UPDATE_CONVERSATION_FIELD_TYPE;
    }
}
