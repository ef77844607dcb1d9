/*
 * Fans each log line out to every subscriber that is registered at the time of the call.
 */
package com.evdedex.lp_structured_content.logger

/**
 * The library's log: every line goes to each subscriber with its level.
 */
object SCLogHandler {
    /**
     * Being a set, it delivers each line only once to a subscriber that was added twice.
     */
    private val subscriptions = mutableSetOf<StructuredContentLog>()

    fun addSubscription(subscriber: StructuredContentLog) {
        subscriptions.add(subscriber)
    }

    fun removeSubscription(subscriber: StructuredContentLog) {
        subscriptions.remove(subscriber)
    }

    fun e(tag: String, message: String) = log(SCLogLevel.ERROR, tag, message)
    fun w(tag: String, message: String) = log(SCLogLevel.WARNING, tag, message)
    fun i(tag: String, message: String) = log(SCLogLevel.INFO, tag, message)

    private fun log(level: SCLogLevel, tag: String, message: String) {
        // The tag is folded into the text as "tag: message"; with no subscribers, the line goes
        // nowhere.
        subscriptions.forEach { it.log(level, "$tag: $message") }
    }
}
