/*
 * Parses a map point. "latitude" and "longitude" are required, and getDouble also accepts numeric
 * strings. A missing or non-object "click" leaves the map without a tap action.
 */
package com.evdedex.lp_structured_content.data.model.elements.basic

import com.evdedex.lp_structured_content.data.model.elements.SimpleElement
import com.evdedex.lp_structured_content.ui.visitor.ViewBuilderVisitor
import org.json.JSONObject

/** `{"type":"map","latitude":0.0,"longitude":0.0,"click":{...}}`, "click" optional. */
class MapElement(json: JSONObject) : SimpleElement() {
    val latitude: Double = json.getDouble("latitude")
    val longitude: Double = json.getDouble("longitude")
    val click: JSONObject? = json.optJSONObject("click")

    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}
