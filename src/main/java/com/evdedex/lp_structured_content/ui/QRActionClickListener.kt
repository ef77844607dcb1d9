package com.evdedex.lp_structured_content.ui

import org.json.JSONObject

/**
 * Implemented by the host: receives the "click" object of a tapped quick reply.
 */
interface QRActionClickListener {
    /**
     * Taps before setQuickRepliesActionListener is called are dropped.
     */
    fun onClick(click: JSONObject)
}
