package com.jallelor.sdk.features

import android.content.Context

/** The debug toggle, a setting in the "jallelor" preferences. */
internal class FeatureToggle(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Read from the preferences on each access; false while the key is unset.
     */
    val isEnabled get() = prefs.getBoolean(FLASH_STATE_DEBUG, false)

    companion object {
        const val PREFS = "jallelor"
        const val FLASH_STATE_DEBUG = "flash_state_debug"
    }
}
