package com.evdedex.infra

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Network state of the device, and waiting for the network to come back.
 */
object InternetConnectionService {
    /**
     * Looked up on every use through Infra's context, so Infra.init must have run first.
     */
    private val connectivityManager: ConnectivityManager
        get() = Infra.instance.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isNetworkAvailable(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    /** Runs [onAvailable] once, when a network is next available. */
    fun runWhenAvailable(onAvailable: Runnable) {
        // The platform calls onAvailable at once if a default network already exists, so this may
        // run immediately.
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Unregisters before running, so onAvailable runs only once even when the network
                // comes and goes again.
                connectivityManager.unregisterNetworkCallback(this)
                onAvailable.run()
            }
        })
    }
}
