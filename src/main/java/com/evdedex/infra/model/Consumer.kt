/*
 * Holds a consumer's identity and auth data. Equality and hash use only consumerId, so instances
 * differing only in token, brand or auth params compare equal.
 */
package com.evdedex.infra.model

import com.evdedex.infra.auth.LPAuthenticationParams

data class Consumer(val lpAuthenticationParams: LPAuthenticationParams?,
                    val brandId: String?,
                    val consumerId: String?,
                    val originalConsumerId : String?,
                    val lpToken: String?) {
    override fun equals(other: Any?): Boolean {
        return if (other is Consumer) {
            this.consumerId == other.consumerId
        } else
            false
    }

    override fun hashCode(): Int = consumerId.hashCode()

}
