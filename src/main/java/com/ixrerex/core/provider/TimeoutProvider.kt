package com.ixrerex.core.provider

/**
 * SettingsModel implements this with 10_000 ms.
 */
interface TimeoutProvider {
    /** Timeout of a CDN download, in ms. */
    val cdn: Long
}
