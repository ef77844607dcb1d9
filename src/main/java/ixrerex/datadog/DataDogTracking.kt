/*
 * Starts a separate, named Datadog instance for the SDK, with RUM tracking activity and fragment
 * views, and skips the setup if that instance already exists. The instance sees a ProxyApplication
 * instead of the host's application. Activity events arrive only at the real application, so start
 * registers a Forwarder there, which replays each event to the callbacks the proxy holds. The
 * proxy is kept in proxyApplication once setup succeeds.
 */
package ixrerex.datadog

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.datadog.android.Datadog
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.privacy.TrackingConsent
import com.datadog.android.rum.Rum
import com.datadog.android.rum.RumConfiguration
import com.datadog.android.rum.tracking.AcceptAllActivities
import com.datadog.android.rum.tracking.AcceptAllDefaultFragment
import com.datadog.android.rum.tracking.AcceptAllSupportFragments
import com.ixrerex.core.models.DataDogModel

/**
 * Starts Datadog RUM for the SDK on a ProxyApplication, so its activity and fragment views are
 * tracked without touching the host's Datadog; the intake is the setting ixrerex.datadog.intake.
 */
internal object DataDogTracking {
    const val INSTANCE = "ixrerex"
    var proxyApplication: ProxyApplication? = null

    fun start(context: Context, model: DataDogModel) {
        // A second call returns here, before another proxy or Forwarder is made.
        if (Datadog.isInitialized(INSTANCE)) return
        val app = ProxyApplication(context)
        // If initialize returns null, start stops here: RUM is not enabled, no callbacks are
        // forwarded and proxyApplication keeps its old value.
        val core = Datadog.initialize(INSTANCE, ProxyContext(app), Configuration.Builder(model.clientId, "prod").build(), TrackingConsent.GRANTED) ?: return
        val strategy = MixedViewTrackingStrategy(true, AcceptAllActivities(), AcceptAllSupportFragments(), AcceptAllDefaultFragment())
        val rum = RumConfiguration.Builder(model.appId).setSessionSampleRate(model.sampleRate).useViewTrackingStrategy(strategy)
        // RUM sends to that endpoint only when the property is set; otherwise the library's
        // default intake is used.
        System.getProperty("ixrerex.datadog.intake")?.let { rum.useCustomEndpoint(it) }
        Rum.enable(rum.build(), core)
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(Forwarder(app))
        // Set last, only after every step above has run.
        proxyApplication = app
    }

    /**
     * Hands the real application's activity events on to the callbacks registered on the proxy.
     */
    private class Forwarder(private val app: ProxyApplication) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = app.forEachActivityLifecycleCallback { it.onActivityCreated(activity, savedInstanceState) }
        override fun onActivityStarted(activity: Activity) = app.forEachActivityLifecycleCallback { it.onActivityStarted(activity) }
        override fun onActivityResumed(activity: Activity) = app.forEachActivityLifecycleCallback { it.onActivityResumed(activity) }
        override fun onActivityPaused(activity: Activity) = app.forEachActivityLifecycleCallback { it.onActivityPaused(activity) }
        override fun onActivityStopped(activity: Activity) = app.forEachActivityLifecycleCallback { it.onActivityStopped(activity) }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = app.forEachActivityLifecycleCallback { it.onActivitySaveInstanceState(activity, outState) }
        override fun onActivityDestroyed(activity: Activity) = app.forEachActivityLifecycleCallback { it.onActivityDestroyed(activity) }
    }
}
