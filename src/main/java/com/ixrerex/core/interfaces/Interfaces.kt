package com.ixrerex.core.interfaces

import android.content.Context
import com.ixrerex.sdk.views.IxrerexActivityAttacher
import ixrerex.core.DeepLinkConsumer

/**
 * The checks that take a nullable context must answer without one.
 */
interface DeviceUtilInterface {
    fun areAnimationsEnabled(context: Context?): Boolean
    fun isDarkModeActive(context: Context): Boolean
    fun isDebug(context: Context?): Boolean
    fun isSupportedPlatform(context: Context, useIntel: Boolean): Boolean
}

/**
 * What the host's web view needs from a digital identity scan part; the deep link back from the
 * third party ends the web part.
 */
interface DigitalIdScanPartInterface : DeepLinkConsumer {
    var html: String
    var baseUrl: String
    var hasFallback: Boolean
    fun thirdPartyVerificationStarted()
}

/**
 * A scan part that needs the host's activity; the host hands it in after ATTACH_ACTIVITY.
 */
interface ActivityAttacherInterface {
    /**
     * The parameter is nullable, so implementations must accept null.
     */
    fun setActivityAttacher(activityAttacher: IxrerexActivityAttacher?)
}
