package com.evdedex.infra.messaging_ui.accessibility

/**
 * Interface providing methods for accessibility announcements.
 */
fun interface AccessibilityAnnouncer {

    /**
     * Announces text to accessibility services.
     *
     * @param announcement The text to announce.
     */
    fun announce(announcement: CharSequence)
}
