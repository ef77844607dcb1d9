/*
 * Maps each authentication mode to an integer storage value and back, using a lookup table filled
 * once when the companion object loads.
 */
package com.evdedex.infra.auth

import android.util.SparseArray

/**
 * Authentication methods we support.
 */
enum class LPAuthenticationType(val storageVal: Int) {
    SIGN_UP(0),
    UN_AUTH(1),
    AUTH(2);

    companion object {
        private val storageValMap = SparseArray<LPAuthenticationType>(LPAuthenticationType.values().size)

        /**
         * Returns null for any value that is not 0, 1 or 2, such as 5.
         */
        fun fromStorageVal(storageVal: Int) : LPAuthenticationType? {
            return storageValMap.get(storageVal)
        }

        init {
            for (type in LPAuthenticationType.values()) {
                storageValMap.put(type.storageVal, type)
            }
        }
    }
}
