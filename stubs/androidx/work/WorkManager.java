package androidx.work;

import android.content.Context;

/**
 * A stand-in for androidx.work's WorkManager, which the registry does not serve and Datadog calls:
 * no work scheduler runs in this app, so it is never initialised (as the real one reports before
 * its setup) and Datadog uploads from its own threads instead of scheduled background work.
 */
public abstract class WorkManager {
    public static boolean isInitialized() {
        return false;
    }

    public static WorkManager getInstance(Context context) {
        throw new IllegalStateException("WorkManager is not initialized");
    }
}
