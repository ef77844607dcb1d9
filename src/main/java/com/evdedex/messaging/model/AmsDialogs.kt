package com.evdedex.messaging.model

/**
 * What the conversation server supports for dialogs; the conversation engine sets it.
 */
object AmsDialogs {
    /**
     * JvmStatic gives Java callers static accessors on AmsDialogs.
     */
    @JvmStatic
    var isUmsSupportingDialogs = true
}
