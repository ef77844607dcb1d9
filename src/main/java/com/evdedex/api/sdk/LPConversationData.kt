package com.evdedex.api.sdk

import com.evdedex.api.response.types.CloseReason

/**
 * A conversation as the host sees it: its id and, once resolved, who closed it.
 */
data class LPConversationData(val conversationId: String?, val closeReason: CloseReason? = null)
