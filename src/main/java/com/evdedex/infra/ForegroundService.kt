/*
 * Keeps, in one process-wide instance, the set of brand ids marked foreground; setBrandForeground
 * adds or removes an id and isBrandForeground tests membership.
 */
package com.evdedex.infra

import java.util.concurrent.ConcurrentHashMap

/**
 * Which brands have their conversation in the foreground.
 */
class ForegroundService private constructor() {
    /**
     * A concurrent key set, so threads may mark and query brands without locking.
     */
    private val foregroundBrands = ConcurrentHashMap.newKeySet<String>()

    fun setBrandForeground(brandId: String, foreground: Boolean) {
        if (foreground) foregroundBrands.add(brandId) else foregroundBrands.remove(brandId)
    }

    fun isBrandForeground(brandId: String): Boolean = foregroundBrands.contains(brandId)

    companion object {
        private val instance = ForegroundService()

        @JvmStatic
        fun getInstance() = instance
    }
}
