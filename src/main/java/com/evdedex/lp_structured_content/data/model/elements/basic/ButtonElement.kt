/*
 * Parses a button element. A missing "title" or "click" makes the constructor throw a
 * JSONException, and the visitor later binds the click object to the button's tap.
 */
package com.evdedex.lp_structured_content.data.model.elements.basic

import com.evdedex.lp_structured_content.data.model.elements.SimpleElement
import com.evdedex.lp_structured_content.ui.visitor.ViewBuilderVisitor
import org.json.JSONObject

/** `{"type":"button","title":"...","click":{...}}`: the click object goes to the listener as is. */
class ButtonElement(json: JSONObject) : SimpleElement() {
    val title: String = json.getString("title")
    val click: JSONObject = json.getJSONObject("click")

    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}
