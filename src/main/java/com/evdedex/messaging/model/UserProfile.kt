package com.evdedex.messaging.model

/**
 * The consumer's profile as sent to the conversation server.
 */
data class UserProfile(val firstName: String?, val lastName: String?, val phoneNumber: String?, val nickname: String?, val avatarUrl: String?)
