/*
 * An Application whose base is the given context's application context. It records every activity
 * lifecycle callback registered on it, so forEachActivityLifecycleCallback can later call each
 * recorded one.
 */
package ixrerex.datadog

import android.app.Application
import android.content.Context

internal class ProxyApplication(context: Context) : Application() {

    private val activityLifecycleCallbacks: MutableList<ActivityLifecycleCallbacks> = mutableListOf()

    init {
        attachBaseContext(context.applicationContext)
    }

    fun forEachActivityLifecycleCallback(call: (callbacks: ActivityLifecycleCallbacks) -> Unit) {
        activityLifecycleCallbacks.forEach {
            call(it)
        }
    }

    override fun registerActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks) {
        super.registerActivityLifecycleCallbacks(callback)
        activityLifecycleCallbacks.add(callback)
    }

    override fun unregisterActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks) {
        super.unregisterActivityLifecycleCallbacks(callback)
        // remove drops only the first matching entry, so a callback added twice stays visited
        // until it is unregistered twice.
        activityLifecycleCallbacks.remove(callback)
    }
}
