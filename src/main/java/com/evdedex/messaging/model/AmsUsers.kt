package com.evdedex.messaging.model

import java.util.concurrent.ConcurrentHashMap

/**
 * The users store: the consumer id each brand is signed in as.
 */
class AmsUsers {
    /**
     * Keyed by brand id. Setting a consumer id again replaces the earlier one.
     */
    private val consumerIds = ConcurrentHashMap<String, String>()

    fun getConsumerId(brandId: String): String? = consumerIds[brandId]

    fun setConsumerId(brandId: String, consumerId: String) {
        consumerIds[brandId] = consumerId
    }
}
