package com.evdedex.infra.model

/**
 * A message as the conversation list's rows know it: its event id and the dialog it was sent in.
 */
open class Message(val eventId: String?, val dialogId: String?)
