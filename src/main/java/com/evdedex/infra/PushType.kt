package com.evdedex.infra

/**
 * Push services a device token can belong to; platform is the name reported for it.
 */
enum class PushType(val platform: String) {
    /**
     * FCM is the only push service here; "fcm" is what gets reported.
     */
    FCM("fcm")
}
