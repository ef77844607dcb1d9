package com.evdedex.infra.model

/**
 * A quick-reply option: the text shown and the value sent when it is pressed.
 */
class MessageOption(val displayText: String, val value: String)
