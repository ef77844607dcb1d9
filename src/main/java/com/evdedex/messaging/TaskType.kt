package com.evdedex.messaging

/**
 * The step that failed: of the connection (up to the consumer's sign-in), the conversation socket
 * or a request sent on it.
 */
enum class TaskType {
    /**
     * SignInTask reports SIGN_IN, and ConversationController reports SOCKET and CONVERSATION.
     */
    CSDS, ACCDN_CONNECTORS, INVALID_CERTIFICATE, SIGN_IN, SOCKET, CONVERSATION
}
