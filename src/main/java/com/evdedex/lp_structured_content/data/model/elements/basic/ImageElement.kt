package com.evdedex.lp_structured_content.data.model.elements.basic

import com.evdedex.lp_structured_content.data.model.elements.SimpleElement
import com.evdedex.lp_structured_content.ui.visitor.ViewBuilderVisitor
import org.json.JSONObject

/** `{"type":"image","url":"..."}`: the host loads the url into the view. */
class ImageElement(json: JSONObject) : SimpleElement() {
    /**
     * Required: a missing "url" throws JSONException. The url is not checked.
     */
    val url: String = json.getString("url")

    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}
