package com.evdedex.lp_structured_content.ui

import org.json.JSONObject

/**
 * Implemented by the host: receives the "click" object of a tapped button, map or carousel card.
 */
interface OnSCActionClickListener {
    /**
     * Gets the element's own click object, not a copy.
     */
    fun onClick(click: JSONObject)
}
