package com.evdedex.api.request;

/**
 * A request that opens a conversation.
 */
public abstract class RequestConversation extends AbstractRequest {
}
