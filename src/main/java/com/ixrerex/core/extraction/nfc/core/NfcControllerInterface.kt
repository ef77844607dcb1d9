/*
 * Contract for the NFC reading controller. Its three properties configure tag handling and where
 * results go, setEnabled gates processing, and start and stop bind reader mode to an activity.
 */
package com.ixrerex.core.extraction.nfc.core

import android.app.Activity
import android.content.Context
import com.ixrerex.core.model.SubscriberWithUpdate
import ixrerex.nfc.CertificateStore
import ixrerex.nfc.MrtdCheckResult
import ixrerex.nfc.TagAccessSpec

interface NfcControllerInterface {

    var subscriber: SubscriberWithUpdate<MrtdCheckResult, MrtdCheckResult>?

    var tagAccessSpec: TagAccessSpec?

    var certificateModel: CertificateStore?

    fun hasNfcFeature(context: Context): Boolean

    fun isNfcEnabled(context: Context): Boolean

    fun setEnabled(active: Boolean)

    fun start(caller: Activity)

    fun stop()
}
