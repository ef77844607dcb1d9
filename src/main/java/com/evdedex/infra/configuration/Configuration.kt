package com.evdedex.infra.configuration

import com.evdedex.infra.Infra

/**
 * The SDK's settings, read from the app's resources.
 */
object Configuration {
    @JvmStatic
    fun getBoolean(resId: Int): Boolean = Infra.instance.applicationContext.resources.getBoolean(resId)
}
