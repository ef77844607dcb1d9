package com.evdedex.infra.callbacks

/**
 * Result of EvdeDex.initialize: exactly one of the two is called.
 */
interface InitEvdeDexCallBack {
    fun onInitSucceed()

    /**
     * The failure always carries its cause; e is never null.
     */
    fun onInitFailed(e: Exception)
}
