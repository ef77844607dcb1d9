/*
 * A toolbar that finds its title view by id and, when given an agent's name, shows the name there
 * and sends a focus event so accessibility services reach the new title.
 */
package com.evdedex.infra.messaging_ui.toolbar

import android.content.Context
import android.util.AttributeSet
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.evdedex.infra.messaging_ui.R

class CobrowseToolBar : LPToolBar {
    constructor(context: Context?) : super(context)
    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet?) : super(
        context,
        attrs
    )

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    private var toolbarTitle: TextView? = null

    override fun onInitCompleted() {

        toolbarTitle = findViewById(R.id.lpui_toolbar_title)

        onResume()
    }

    override fun setAgentName(agentName: String) {
        // The title is looked up again here, so this does not depend on onInitCompleted having run
        // first.
        toolbarTitle = findViewById<TextView?>(R.id.lpui_toolbar_title)
            .also {
                setTitleAsAccessibilityHeading(it)
            }

        toolbarTitle?.let {
            it.text = agentName
            it.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }
}
