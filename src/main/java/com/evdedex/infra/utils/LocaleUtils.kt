package com.evdedex.infra.utils

import java.util.Locale

/**
 * The locale the conversation is held in.
 */
class LocaleUtils private constructor() {
    /** The default locale as a language tag, e.g. "en-US". */
    fun getLocaleCode(): String = Locale.getDefault().toLanguageTag()

    companion object {
        // One eager instance; the locale is read on each call, so a changed default shows up.
        private val instance = LocaleUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
