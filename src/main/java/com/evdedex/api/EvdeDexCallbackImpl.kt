package com.evdedex.api

import com.evdedex.api.sdk.LPConversationData
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.model.AgentData

/**
 * The SDK's events for the host app (EvdeDex.setCallback), delivered on the main thread; the host
 * overrides those it wants.
 */
open class EvdeDexCallbackImpl {
    /**
     * Every method is empty by default, so an override is only needed for the events a host
     * handles.
     */
    open fun onConnectionChanged(isConnected: Boolean) {}
    open fun onAgentTyping(agentIsTyping: Boolean) {}
    open fun onAgentDetailsChanged(agentData: AgentData?) {}
    open fun onConversationStarted(convData: LPConversationData) {}
    open fun onConversationResolved(convData: LPConversationData) {}
    open fun onTokenExpired() {}
    open fun onCsatSubmitted(conversationId: String?, starRating: Int) {}
    open fun onCsatSkipped() {}
    open fun onCsatDismissed() {}
    open fun onConversationFragmentClosed() {}
    /**
     * The task type names what failed; errorMessage may be null.
     */
    open fun onError(taskType: TaskType, errorMessage: String?) {}
}
