/*
 * Builds the JSON body of a consumer's request to open a conversation, sent as
 * cm.ConsumerRequestConversation. toJson first calls useOutboundCampaignIfAvailable. That call may
 * replace the campaign info given to the constructor with the campaign from a cached push message,
 * and may set the outbound, transaction and rich-content fields. Only after that does toJson
 * choose the conversation context type and build the campaign block. Those three fields are set
 * only during toJson, so they keep their defaults until the request has been serialized.
 */
package com.evdedex.api.request;

import android.text.TextUtils;

import com.evdedex.api.response.types.TTRType;
import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.model.PushMessage;
import com.evdedex.infra.preferences.PushMessagePreferences;
import com.evdedex.infra.utils.LocaleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumerRequestConversation extends RequestConversation {

    private static final String TAG = "ConsumerRequestConversation";

    private static final String APP_ID = "APP_ID";
    private static final String CAMPAIGN_INFO = "campaignInfo";
    private static final String CONVERSATION_CONTEXT_KEY = "conversationContext";
    private static final String CONTEXT = "context";
    private static final String SKILL_ID = "skillId";
    private static final String BRAND_ID = "brandId";
    private static final String TTR_DEF_NAME = "ttrDefName";
    private static final String CAMPAIGN_ID = "campaignId";
    private static final String ENGAGEMENT_ID = "engagementId";
    private static final String LANG = "lang";
    public static final String INTERACTION_CONTEXT_ID = "interactionContextId";
    private static final String SESSION_ID = "sessionId";
    private static final String VISITOR_ID = "visitorId";
    private static final String SHARK_CONTEXT = "SharkContext";
    private static final String MOBILE_APP_CONTEXT = "MobileAppContext";


    public String appId;
    public TTRType ttrType;
    public String brandId;
    public String skillId;
    /**
     * Taken from the adopted push message; stays null when no push message was used.
     */
    public String transactionId;
    /**
     * Set true only when a cached, unexpired outbound push message supplied the campaign info.
     */
    public boolean isOutBoundCampaignConversation = false;
    /**
     * Set true only when the adopted push message also carries a message event.
     */
    public boolean isProactiveRichContent = false;
    public CampaignInfo mCampaignInfo;

    public ConsumerRequestConversation(String appId, TTRType ttrType, String brandId, String skillId, CampaignInfo campaignInfo) {
        this.ttrType = ttrType;
        this.appId = appId;
        this.brandId = brandId;
        this.skillId = skillId;
        mCampaignInfo = campaignInfo;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        JSONObject contextObject = new JSONObject();
        contextObject.put(APP_ID, appId);

        JSONObject conversationContextObject = new JSONObject();
        // Must run before the campaign check below, because it can swap mCampaignInfo for the push
        // message's campaign and so change both the campaignInfo block and the context type.
        useOutboundCampaignIfAvailable();
        // The campaignInfo block is sent only when both campaign and engagement ids are present. A
        // null campaign, or one missing either id, falls back to a plain MobileAppContext.
        if(mCampaignInfo != null && mCampaignInfo.getCampaignId() != null && mCampaignInfo.getEngagementId() != null) {
            JSONObject campaignObject = new JSONObject();
            campaignObject.put(CAMPAIGN_ID, mCampaignInfo.getCampaignId());
            campaignObject.put(ENGAGEMENT_ID, mCampaignInfo.getEngagementId());
            body.put(CAMPAIGN_INFO, campaignObject);

            if (mCampaignInfo.isOutboundCampaign()) {
                conversationContextObject.put("type", MOBILE_APP_CONTEXT);
            } else {
                conversationContextObject.put("type", SHARK_CONTEXT);
            }
            // isEmpty treats null and "" alike, so an empty context id is left out. The session
            // and visitor ids below are skipped only when null.
            if (!TextUtils.isEmpty(mCampaignInfo.getContextId())) {
                conversationContextObject.put(INTERACTION_CONTEXT_ID, mCampaignInfo.getContextId());
            }
            if (mCampaignInfo.getSessionId() != null) {
                conversationContextObject.put(SESSION_ID, mCampaignInfo.getSessionId());
            }

            if (mCampaignInfo.getVisitorId() != null) {
                conversationContextObject.put(VISITOR_ID, mCampaignInfo.getVisitorId());
            }
        } else {
            conversationContextObject.put("type", MOBILE_APP_CONTEXT);
        }

        // The language code is added on every path, with or without a campaign.
        conversationContextObject.put(LANG, LocaleUtils.getInstance().getLocaleCode());

        body.put(CONVERSATION_CONTEXT_KEY, conversationContextObject);
        body.put(CONTEXT, contextObject);
        body.put(TTR_DEF_NAME, ttrType.name());
        body.put(BRAND_ID, brandId);

        // A null or empty skill id is sent as the number -1, otherwise as the string itself; for
        // example "" gives skillId -1 and "12" gives "12".
        if (TextUtils.isEmpty(skillId)) {
            body.put(SKILL_ID, -1);
        } else {
            body.put(SKILL_ID, skillId);
        }
        json.put("body", body);
    }

    /**
     * Prefers the id of a clicked notification. If there is none and the
     * show_outbound_in_app_message flag is on, it falls back to the latest notification id for
     * this brand. A cached message is adopted only when it is outbound and not expired, and
     * clearPushMessage is then called with that brand and id. An expired message is only logged,
     * and an unexpired non-outbound message is ignored.
     */
    private void useOutboundCampaignIfAvailable() {
        String cachedNotificationId = PushMessagePreferences.INSTANCE.getClickedNotificationId();
        if (TextUtils.isEmpty(cachedNotificationId)) {
            if (Configuration.getBoolean(R.bool.show_outbound_in_app_message)) {
                cachedNotificationId = PushMessagePreferences.INSTANCE.getLatestNotificationIdForBrand(brandId);
            }
        }
        if (!TextUtils.isEmpty(cachedNotificationId)) {
            PushMessage pushMessage = PushMessagePreferences.INSTANCE.getCachedPushMessage(cachedNotificationId, brandId);
            if (pushMessage != null && pushMessage.getCampaignInfo().isOutboundCampaign() && !pushMessage.isExpired()) {
                LPLog.INSTANCE.d(TAG, "useOutboundCampaignIfAvailable: We have a valid outbound Campaign Info. Use it for consumer's conversation request.");
                isOutBoundCampaignConversation = true;
                mCampaignInfo = pushMessage.getCampaignInfo();
                transactionId = pushMessage.getTransactionId();
                if (pushMessage.getMessageEvent() != null) {
                    isProactiveRichContent = true;
                }
                PushMessagePreferences.INSTANCE.clearPushMessage(brandId, cachedNotificationId);
            } else if (pushMessage != null && pushMessage.isExpired()) {
                LPLog.INSTANCE.d(TAG, "useOutboundCampaignIfAvailable: Outbound campaign has expired...");
            }
        }
    }


    @Override
    public String getMessageType() {
        return "cm.ConsumerRequestConversation";
    }
}
