package com.evdedex.messaging.model

/**
 * The agent who joined the conversation: id, the name the consumer sees and the avatar's URL.
 */
data class AgentData(val employeeId: String?, val nickName: String?, val avatarUrl: String?)
