/*
 * Robolectric tests that turn request objects into JSON and compare bodies, often as exact JSON
 * text, so both keys and key order matter. The json helper also checks the envelope of every
 * request: its type and its id. cachePush writes a stored push notification into preferences, so a
 * request built afterwards can pick up or skip an outbound campaign, depending on whether the push
 * has expired.
 */
package com.evdedex.api.request

import android.content.Context
import com.evdedex.api.response.types.ConversationState
import com.evdedex.api.response.types.CsatStatus
import com.evdedex.api.response.types.DialogState
import com.evdedex.api.response.types.TTRType
import com.evdedex.infra.CampaignInfo
import com.evdedex.infra.Infra
import com.evdedex.infra.preferences.PushMessagePreferences
import com.evdedex.messaging.model.ConversationField
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    /**
     * Infra is set up with the test application when the instance is created, before any request
     * is built.
     */
    private val context = RuntimeEnvironment.getApplication().also { Infra.instance.init(it) }
    private val pushes = context.getSharedPreferences(PushMessagePreferences.FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Every request is checked to carry its own messageType as "type" and its requestId as "id".
     */
    private fun json(request: AbstractRequest) = JSONObject(request.toJsonString()).also {
        assertEquals(request.messageType, it.getString("type"))
        assertEquals(request.requestId, it.getLong("id"))
    }

    /**
     * Stores a latest-notification pointer for the brand and the record it points to. The expiry
     * is relative to now, so -1000 makes a push that expired a second ago. commit writes
     * synchronously, so the next request sees the data.
     */
    private fun cachePush(expiresIn: Long) = pushes.edit().putString("latest_notification_id:brand", "n1")
        .putString("brand:n1", JSONObject().put("campaignId", 7).put("engagementId", 8).put("transactionId", "t1")
            .put("expirationTime", System.currentTimeMillis() + expiresIn).toString()).commit()

    @Test
    fun consumerRequestConversationCarriesCampaignAndContext() {
        val campaign = CampaignInfo(1L, 2L, "ctx", "conn", "s1", "v1")
        val body = json(ConsumerRequestConversation("app", TTRType.NORMAL, "brand", "skill", campaign)).getJSONObject("body")
        // String equality, so this also fixes the field order.
        assertEquals("""{"campaignId":1,"engagementId":2}""", body.getJSONObject("campaignInfo").toString())
        assertEquals("""{"type":"SharkContext","interactionContextId":"ctx","sessionId":"s1","visitorId":"v1","lang":"en-US"}""",
            body.getJSONObject("conversationContext").toString())
        assertEquals(listOf("app", "NORMAL", "brand", "skill"),
            listOf(body.getJSONObject("context").getString("APP_ID"), body.getString("ttrDefName"), body.getString("brandId"), body.getString("skillId")))
    }

    @Test
    fun outboundPushIsUsedOnceAndExpiredOneIgnored() {
        // An expired push is ignored: the body has no campaignInfo, and the conversation context
        // falls back to MobileAppContext.
        cachePush(-1000)
        val expired = ConsumerRequestConversation("app", TTRType.URGENT, "brand", "", null)
        val body = json(expired).getJSONObject("body")
        assertFalse(body.has("campaignInfo"))
        // An empty skill id is sent as -1.
        assertEquals(-1, body.getInt("skillId"))
        assertEquals("MobileAppContext", body.getJSONObject("conversationContext").getString("type"))

        // A push that is still valid and a null campaign, so the campaign values 7 and 8 come from
        // the push.
        cachePush(60_000)
        val outbound = ConsumerRequestConversation("app", TTRType.URGENT, "brand", null, null)
        val campaign = json(outbound).getJSONObject("body").getJSONObject("campaignInfo")
        assertEquals(listOf(7, 8), listOf(campaign.getInt("campaignId"), campaign.getInt("engagementId")))
        assertTrue(outbound.isOutBoundCampaignConversation)
        assertEquals("t1", outbound.transactionId)
        // Both stored keys are gone after one use, so the push cannot start a second outbound
        // conversation.
        assertFalse(pushes.contains("brand:n1") || pushes.contains("latest_notification_id:brand"))
    }

    @Test
    fun updateConversationFieldKinds() {
        fun field(request: UpdateConversationField) = json(request).getJSONObject("body").also {
            assertEquals("conv", it.getString("conversationId"))
        }.get("conversationField").toString()

        // Closing adds closedBy CONSUMER, while opening leaves it out.
        assertEquals("""{"field":"DialogChange","conversationId":"conv","type":"UPDATE","dialog":{"dialogId":"d","state":"CLOSE","closedBy":"CONSUMER"}}""",
            field(UpdateConversationField("d", "conv", "DialogChange", null, DialogState.CLOSE)))
        assertEquals("""{"field":"DialogChange","conversationId":"conv","type":"UPDATE","dialog":{"dialogId":"d","state":"OPEN"}}""",
            field(UpdateConversationField("d", "conv", "DialogChange", null, DialogState.OPEN)))
        assertEquals("""[{"field":"ParticipantsChange","type":"ADD","userId":"u","role":"READER"}]""",
            field(UpdateConversationField("conv", "ParticipantsChange", arrayListOf(ConversationField("ADD", "u", "READER")))))
        assertEquals("""{"field":"TTRField","ttrType":"URGENT","value":60}""", field(UpdateConversationField("conv", "TTRField", TTRType.URGENT, 60)))
        assertEquals("""{"field":"ConversationStateField","conversationState":"CLOSE"}""",
            field(UpdateConversationField("conv", "ConversationStateField", ConversationState.CLOSE)))
        // The field name from CONVERSATION_STATE_FIELD() produces a Stage field instead of a
        // conversationState one.
        assertEquals("""{"field":"Stage","stage":"CLOSE"}""", field(UpdateConversationField("conv", UpdateConversationField.CONVERSATION_STATE_FIELD(), ConversationState.CLOSE)))
        // A resolution value of 1 gives csatResolutionConfirmation true. In the next case, -1 for
        // both gives a null rate and no confirmation key.
        assertEquals("""{"field":"CSATRate","csatResolutionConfirmation":true,"csatRate":5,"status":"FILLED"}""",
            field(UpdateConversationField("conv", "CSATRate", 5, 1, CsatStatus.FILLED)))
        assertEquals("""{"field":"CSATRate","csatRate":null,"status":"SKIPPED"}""",
            field(UpdateConversationField("conv", "CSATRate", -1, -1, CsatStatus.SKIPPED)))
        // An unknown field name gives an empty object.
        assertEquals("{}", field(UpdateConversationField("conv", "Unknown", ConversationState.OPEN)))
    }

    @Test
    fun pendingMessagesRequestHasEmptyBody() {
        val request = json(PendingMessagesRequest())
        // A request with no parameters still has a type and an empty body object.
        assertEquals("GeneralType", request.getString("type"))
        assertEquals(0, request.getJSONObject("body").length())
    }
}
