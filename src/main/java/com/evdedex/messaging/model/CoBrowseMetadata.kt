package com.evdedex.messaging.model

import org.json.JSONObject

/**
 * A co-browse dialog's metadata (JSON {"dialogId", "mode": VIDEO_CALL|VOICE_CALL, "callLink",
 * "sessionState": INVITED|ACCEPTED|JOINED}): invited by the agent, a call that the consumer can
 * join (accepted), or one that the consumer joined.
 */
class CoBrowseMetadata(json: JSONObject) {
    /**
     * getString throws when dialogId is absent. The other fields fall back to an empty string,
     * which matches no mode or state.
     */
    @JvmField val dialogId: String = json.getString("dialogId")
    @JvmField val callLink: String = json.optString("callLink")
    private val mode = json.optString("mode")
    private val state = json.optString("sessionState")

    val isVideoCall get() = mode == "VIDEO_CALL"
    val isInvite get() = state == "INVITED"
    /**
     * A joined session also counts as joinable.
     */
    val isJoinable get() = state == "ACCEPTED" || isJoined
    val isJoined get() = state == "JOINED"
}
