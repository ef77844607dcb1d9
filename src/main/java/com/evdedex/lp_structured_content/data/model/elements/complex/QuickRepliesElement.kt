/*
 * Parses a row of quick reply buttons, each carrying its own "click" object.
 */
package com.evdedex.lp_structured_content.data.model.elements.complex

import com.evdedex.lp_structured_content.data.model.elements.SimpleElement
import com.evdedex.lp_structured_content.data.model.elements.basic.ButtonElement
import com.evdedex.lp_structured_content.ui.visitor.ViewBuilderVisitor
import org.json.JSONObject

/** `{"type":"quickReplies","replies":[button, ...]}`, each reply a button object. */
class QuickRepliesElement(json: JSONObject) : SimpleElement() {
    /**
     * Each reply is built straight into a ButtonElement rather than through ElementParser, so one
     * reply without "title" or "click" throws and fails the whole element.
     */
    val replies: List<ButtonElement> = json.getJSONArray("replies").let { array ->
        (0 until array.length()).map { ButtonElement(array.getJSONObject(it)) }
    }

    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}
