package com.evdedex.infra.messaging_ui.toolbar

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.utils.markAsAccessibilityHeading

/**
 * The SDK's screen toolbar: once inflated (its title view, lpui_toolbar_title, among its children)
 * it calls [onInitCompleted]; it shows the agent's name.
 */
abstract class LPToolBar : Toolbar {
    /**
     * A null context throws here.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle)

    /**
     * Runs once the children exist, so subclasses can find their title view in onInitCompleted.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        onInitCompleted()
    }

    abstract fun onInitCompleted()

    abstract fun setAgentName(agentName: String)

    /** The title is read out as the screen's heading. */
    protected fun setTitleAsAccessibilityHeading(title: TextView?) {
        // A null title is ignored.
        title?.markAsAccessibilityHeading()
    }

    /** The screen shows again: the title is its heading. */
    open fun onResume() = setTitleAsAccessibilityHeading(findViewById(R.id.lpui_toolbar_title))
}
