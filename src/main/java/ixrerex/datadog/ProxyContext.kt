/*
 * Reports the wrapped ProxyApplication as the application context, so getApplicationContext calls
 * reach the proxy.
 */
package ixrerex.datadog

import android.content.Context
import android.content.ContextWrapper

internal class ProxyContext(proxyApplication: ProxyApplication) : ContextWrapper(proxyApplication) {

    override fun getApplicationContext(): Context = baseContext
}
