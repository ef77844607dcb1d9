/*
 * Holds one text element. getString throws when "text" is missing and turns a non-string value,
 * such as a number, into its string form.
 */
package com.evdedex.lp_structured_content.data.model.elements.basic

import com.evdedex.lp_structured_content.data.model.elements.SimpleElement
import com.evdedex.lp_structured_content.ui.visitor.ViewBuilderVisitor
import org.json.JSONObject

/** `{"type":"text","text":"..."}` */
class TextElement(json: JSONObject) : SimpleElement() {
    val text: String = json.getString("text")

    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}
