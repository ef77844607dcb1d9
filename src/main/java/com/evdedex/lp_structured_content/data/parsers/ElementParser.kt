/*
 * Turns a structured content JSON object into a typed element by dispatching on its "type" string,
 * and separately checks whether a vertical or horizontal layout has an empty "elements" array.
 * Both functions live in the companion object and keep no state. Null input gives null or false. A
 * JSONException from a missing or mistyped field is logged as a warning rather than thrown, so
 * callers get null or false instead of an exception.
 */
package com.evdedex.lp_structured_content.data.parsers

import com.evdedex.lp_structured_content.data.model.elements.SimpleElement
import com.evdedex.lp_structured_content.data.model.elements.basic.ButtonElement
import com.evdedex.lp_structured_content.data.model.elements.basic.ImageElement
import com.evdedex.lp_structured_content.data.model.elements.basic.MapElement
import com.evdedex.lp_structured_content.data.model.elements.basic.TextElement
import com.evdedex.lp_structured_content.data.model.elements.complex.CarouselElement
import com.evdedex.lp_structured_content.data.model.elements.complex.LayoutElement
import com.evdedex.lp_structured_content.data.model.elements.complex.QuickRepliesElement
import com.evdedex.lp_structured_content.logger.SCLogHandler
import org.json.JSONException
import org.json.JSONObject

class ElementParser {
    companion object {
        private const val TAG = "ElementParser"
        fun parse(jsonObject: JSONObject?): SimpleElement? {
            return jsonObject?.let {
                try {
                    // Both "vertical" and "horizontal" produce a LayoutElement. An unrecognised
                    // type returns null without a warning, unlike a missing "type" key, which
                    // throws and is logged below.
                    when (it.getString("type")) {
                        "map" -> MapElement(it)
                        "vertical", "horizontal" ->
                            LayoutElement(it)
                        "carousel" -> CarouselElement(it)
                        "button" -> ButtonElement(it)
                        "text" -> TextElement(it)
                        "image" -> ImageElement(it)
                        "quickReplies" -> QuickRepliesElement(it)
                        else -> null
                    }
                } catch (e: JSONException) {
                    SCLogHandler.w(TAG, "parse: Error parsing json. Either missing mandatory element " +
                            "or incorrect json. jsonObject: $e")
                    null
                }
            }
        }

        fun isStructuredContentEmpty(jsonObject: JSONObject?): Boolean {
            return jsonObject?.let {
                try {
                    when (it.getString("type")) {
                        "vertical",
                        "horizontal" -> {
                            // An array with one or more entries counts as non-empty whatever those
                            // entries hold, while a missing "elements" key throws and yields
                            // false.
                            if (it.getJSONArray("elements").length() == 0) {
                                true
                            } else {
                                false
                            }
                        }
                        else -> false
                    }
                } catch (e: JSONException) {
                    SCLogHandler.w(TAG, "parse: Error parsing json. Either missing mandatory element " +
                            "or incorrect json. jsonObject: $e")
                    // A malformed layout is therefore reported as not empty.
                    false
                }
            } ?: false
        }
    }
}
