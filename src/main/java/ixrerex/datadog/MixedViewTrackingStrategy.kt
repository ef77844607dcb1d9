/*
 * Combines Datadog's activity and fragment view tracking into one ViewTrackingStrategy.
 * Registering or unregistering it forwards the call to both wrapped strategies and to its own
 * activity-lifecycle base class. The secondary constructor builds both delegates from one shared
 * trackExtras flag, with separate predicates for activities, support fragments and framework
 * fragments. Equality and hashing depend only on the two delegates.
 */
package ixrerex.datadog

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.datadog.android.api.SdkCore
import com.datadog.android.rum.tracking.ActivityLifecycleTrackingStrategy
import com.datadog.android.rum.tracking.ActivityViewTrackingStrategy
import com.datadog.android.rum.tracking.ComponentPredicate
import com.datadog.android.rum.tracking.FragmentViewTrackingStrategy
import com.datadog.android.rum.tracking.ViewTrackingStrategy

/**
 * Allows tracking activity and fragment views at the same time.
 */
internal class MixedViewTrackingStrategy(
    activityViewTrackingStrategy: ActivityViewTrackingStrategy,
    fragmentViewTrackingStrategy: FragmentViewTrackingStrategy
) : ActivityLifecycleTrackingStrategy(), ViewTrackingStrategy {

    constructor(
        trackExtras: Boolean,
        componentPredicate: ComponentPredicate<Activity>,
        supportFragmentComponentPredicate: ComponentPredicate<Fragment>,
        defaultFragmentComponentPredicate: ComponentPredicate<android.app.Fragment>
    ) : this(
        ActivityViewTrackingStrategy(trackExtras, componentPredicate),
        FragmentViewTrackingStrategy(trackExtras, supportFragmentComponentPredicate, defaultFragmentComponentPredicate)
    )

    private val activityViewTracking: ActivityViewTrackingStrategy = activityViewTrackingStrategy
    private val fragmentViewTracking: FragmentViewTrackingStrategy = fragmentViewTrackingStrategy

    /**
     * The base class is registered first and unregistered last, so both delegates' registrations
     * sit inside the base class's own registration.
     */
    override fun register(sdkCore: SdkCore, context: Context) {
        super.register(sdkCore, context)
        activityViewTracking.register(sdkCore, context)
        fragmentViewTracking.register(sdkCore, context)
    }

    override fun unregister(context: Context?) {
        activityViewTracking.unregister(context)
        fragmentViewTracking.unregister(context)
        super.unregister(context)
    }

    // region equals / hashcode

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact runtime classes, so an instance of a subclass never equals a plain
        // MixedViewTrackingStrategy, even with equal delegates.
        if (other?.javaClass != MixedViewTrackingStrategy::class.java) return false

        other as MixedViewTrackingStrategy

        if (activityViewTracking != other.activityViewTracking) return false
        if (fragmentViewTracking != other.fragmentViewTracking) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals with the usual 31 multiplier, so objects that are
        // equal get equal hash codes.
        var result = activityViewTracking.hashCode()
        result = 31 * result + fragmentViewTracking.hashCode()
        return result
    }

    // endregion
}
