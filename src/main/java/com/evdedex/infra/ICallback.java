package com.evdedex.infra;

/**
 * Result of an asynchronous operation: exactly one of the two methods is called.
 */
public interface ICallback<T, E extends Throwable> {
    void onSuccess(T value);

    /**
     * E fixes the error type for each use, for example Exception in AnalyticsService.
     */
    void onError(E exception);
}
