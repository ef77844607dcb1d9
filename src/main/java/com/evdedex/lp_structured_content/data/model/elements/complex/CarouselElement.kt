/*
 * Parses a carousel and its cards; the visitor shows each parsed card as one pager page.
 */
package com.evdedex.lp_structured_content.data.model.elements.complex

import com.evdedex.lp_structured_content.data.model.elements.SimpleElement
import com.evdedex.lp_structured_content.data.parsers.ElementParser
import com.evdedex.lp_structured_content.ui.visitor.ViewBuilderVisitor
import org.json.JSONObject

/** `{"type":"carousel","elements":[card, ...]}`: one page per card, usually a layout with a "click". */
class CarouselElement(json: JSONObject) : SimpleElement() {
    /**
     * A card that ElementParser returns null for is dropped, so there can be fewer pages than
     * array entries, while a non-object entry throws.
     */
    val elementList: List<SimpleElement> = json.getJSONArray("elements").let { array ->
        (0 until array.length()).mapNotNull { ElementParser.parse(array.getJSONObject(it)) }
    }

    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}
