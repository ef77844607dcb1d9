/*
 * Gives SDK code one interface for its Android context, persistence, encryption and network
 * settings, rather than depending on concrete instances.
 */
package ixrerex.core

import android.content.Context
import com.ixrerex.core.network.TrustManagerInterface
import com.ixrerex.core.persistence.DataManager

interface SdkComponents {

    fun getContext(): Context
    fun getDataManager(): DataManager
    fun getEncryptionProvider(): EncryptionProvider
    fun getHost(): String
    fun getTrustManager(): TrustManagerInterface
    fun getUserAgent(): String
}
