package com.evdedex.lp_structured_content.utils

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import com.evdedex.lp_structured_content.StructuredContentHandler
import org.json.JSONObject

/**
 * The text a screen reader announces for a structured content message: the description that
 * loading it gives its container (the texts shown, or the carousel's card count).
 */
fun getSCAccessibilityAnnounce(jsonObject: JSONObject, context: Context): String {
    // Laid out as in a host's ConstraintLayout, since a carousel resizes its container.
    val container = ConstraintLayout(context).apply { layoutParams = ConstraintLayout.LayoutParams(0, 0) }
    StructuredContentHandler(context, null, null, null).run {
        // The container has to be set before load, because load writes the announced description
        // onto that container.
        setLayoutContainer(container)
        load(jsonObject)
    }
    // This is empty when loading set no description.
    return container.contentDescription?.toString().orEmpty()
}
