package com.evdedex.messaging.model

/**
 * One participant change of a conversation: change type, user and role.
 */
data class ConversationField(val type: String?, val userId: String?, val role: String?)
