package com.evdedex.monitoring.model

import org.json.JSONObject

/**
 * A consumer as monitoring knows it: the consumer id and, when signed in, the issuer of its
 * token.
 */
data class LPMonitoringIdentity(val consumerId: String?, val issuer: String?) {
    /**
     * A null id or issuer is left out, because put with a null value removes the key.
     */
    fun toJson(): JSONObject = JSONObject().put("sub", consumerId).put("iss", issuer)
}
