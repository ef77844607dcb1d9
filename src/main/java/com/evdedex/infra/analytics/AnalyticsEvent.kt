package com.evdedex.infra.analytics

import org.json.JSONObject

/**
 * A named analytics event with its properties, in the given order.
 */
class AnalyticsEvent(val name: EventName, vararg properties: EventProperty<*>) {
    /**
     * The vararg array is copied into a list that keeps the order given.
     */
    val properties: List<EventProperty<*>> = properties.toList()

    /**
     * {"name": ..., "properties": {name: value}}; a null value is kept as JSON null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("name", name.value)
        .put("properties", JSONObject().apply {
            // org.json's put with a null value removes the key, so JSONObject.NULL keeps it as
            // null.
            properties.forEach { put(it.name, it.value ?: JSONObject.NULL) }
        })
}
