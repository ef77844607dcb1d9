/*
 * Parses a row or column of child elements, with an optional tap action for the whole layout.
 */
package com.evdedex.lp_structured_content.data.model.elements.complex

import com.evdedex.lp_structured_content.data.model.elements.SimpleElement
import com.evdedex.lp_structured_content.data.parsers.ElementParser
import com.evdedex.lp_structured_content.ui.visitor.ViewBuilderVisitor
import org.json.JSONObject

/**
 * `{"type":"vertical"|"horizontal","elements":[...],"click":{...}}`, "click" optional. Children
 * that do not parse are left out.
 */
class LayoutElement(json: JSONObject) : SimpleElement() {
    /**
     * Any type other than "vertical", including "horizontal", is laid out horizontally.
     */
    val isVertical = json.getString("type") == "vertical"
    /**
     * A non-object entry throws instead of being skipped, because getJSONObject rejects it.
     */
    val elementList: List<SimpleElement> = json.getJSONArray("elements").let { array ->
        (0 until array.length()).mapNotNull { ElementParser.parse(array.getJSONObject(it)) }
    }
    /**
     * Null when "click" is absent or is not an object; the layout then has no tap action.
     */
    val click: JSONObject? = json.optJSONObject("click")

    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}
