package com.evdedex.messaging.model

import com.evdedex.infra.InternetConnectionService

/**
 * Runs [runnable] now when there is a network, else once it comes back.
 */
class SynchronizedInternetConnectionCallback(private val runnable: Runnable) {
    fun execute() {
        // When the network is up, the runnable runs at once on the calling thread.
        if (InternetConnectionService.isNetworkAvailable()) runnable.run()
        else InternetConnectionService.runWhenAvailable(runnable)
    }
}
