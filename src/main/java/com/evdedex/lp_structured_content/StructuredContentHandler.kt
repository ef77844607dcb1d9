package com.evdedex.lp_structured_content

import android.content.Context
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.evdedex.lp_structured_content.data.model.elements.BaseElement
import com.evdedex.lp_structured_content.data.model.elements.SimpleElement
import com.evdedex.lp_structured_content.data.model.elements.complex.CarouselElement
import com.evdedex.lp_structured_content.data.parsers.ElementParser
import com.evdedex.lp_structured_content.logger.SCLogHandler
import com.evdedex.lp_structured_content.logger.StructuredContentLog
import com.evdedex.lp_structured_content.ui.OnSCActionClickListener
import com.evdedex.lp_structured_content.ui.QRActionClickListener
import com.evdedex.lp_structured_content.ui.visitor.StructuredContentContainerOperations
import com.evdedex.lp_structured_content.ui.visitor.StructuredContentContainerUpdates
import com.evdedex.lp_structured_content.ui.visitor.ViewBuilderVisitor
import org.json.JSONObject

/**
 * Builds structured content views into a caller-supplied container and receives container resize
 * callbacks from the view builder, which is handed this handler.
 */
class StructuredContentHandler(val context: Context,
                               val globalListener: OnSCActionClickListener?,
                               private val quickRepliesActionClickListener: QRActionClickListener?,
                               val structuredContentContainerOperations: StructuredContentContainerOperations?) :
    StructuredContentContainerUpdates {
    companion object {
        private const val TAG = "StructuredContentHandler"
    }

    var mStructuredContentContainer: ConstraintLayout? = null
        private set
    /**
     * Gets the structured content element parsed from the provided json [load]
     */
    var structuredContentElement: SimpleElement? = null
        private set

    /**
     * Set the container layout. The container layout is the layout which will contain
     * the structured content elements.
     *
     * @param structuredContentContainer Candidate container layout
     */
    fun setLayoutContainer(structuredContentContainer: ConstraintLayout?) {
        mStructuredContentContainer = structuredContentContainer
    }

    /**
     * Parses the given json and adds the resulting structured content view tree to the container layout.
     *
     * @param jsonObject The structured content json
     * @throws IllegalArgumentException In case the provided container layout is null
     */
    fun load(jsonObject: JSONObject?) {
        // The container is checked before the try block, so this exception reaches the caller
        // instead of being logged and swallowed.
        if (mStructuredContentContainer == null) {
            throw IllegalArgumentException("Cannot load Structured Content data. Missing layout container")
        }
        // Any exception after this point is only logged, so a failed load leaves the container
        // without the new view and reports nothing to the caller.
        try {
            // Parse raw data into internal elements
            structuredContentElement = ElementParser.parse(jsonObject)

            // Build the view to be presented
            val viewBuilderVisitor = ViewBuilderVisitor(context, globalListener, structuredContentContainerOperations, this)
            // When no quick replies listener is given, the visitor keeps whatever default it has.
            quickRepliesActionClickListener?.let { viewBuilderVisitor.setQuickRepliesActionListener(it) }
            // A null element, from null json or an unknown type, skips the build, and the
            // visitor's empty view group is still added below.
            structuredContentElement?.accept(viewBuilderVisitor)

            // Views are added, never replaced, so calling load twice on one container stacks both
            // trees.
            mStructuredContentContainer?.addView(viewBuilderVisitor.viewGroup)

            structuredContentContainerOperations?.onStructuredContentLoaded()
            // The summary description is built only when there is no quick replies listener.
            // Otherwise, or when the element is null, the view group's own description is used.
            val constructedContainerDescription =
                structuredContentElement?.takeIf { quickRepliesActionClickListener == null }?.let {
                    constructContainerDescription(it, viewBuilderVisitor.viewGroup)
                } ?: viewBuilderVisitor.viewGroup.contentDescription

            mStructuredContentContainer?.contentDescription = constructedContainerDescription
        } catch (e: Exception) {
            SCLogHandler.e(TAG, "Failed to load structured content: $e")
        }
    }

    /**
     * Verifies if given [jsonObject] has an empty layout.
     *
     * @param jsonObject The structured content json
     * @return True if element type is a vertical or horizontal layout
     * and has no elements, false otherwise.
     */
    fun isStructuredContentEmpty(jsonObject: JSONObject?): Boolean =
        ElementParser.isStructuredContentEmpty(jsonObject)

    /**
     * Allows subscribing to structuredContent library logs
     * @param structuredContentLog The subscriber
     */
    fun subscribeToLogs(structuredContentLog: StructuredContentLog) {
        SCLogHandler.addSubscription(structuredContentLog)
    }

    /**
     * Allows unsubscribing from structuredContent library logs
     * @param structuredContentLog The subscriber
     */
    fun unSubscribeToLogs(structuredContentLog: StructuredContentLog) {
        SCLogHandler.removeSubscription(structuredContentLog)
    }

    /**
     * Called back by the view builder. The cast assumes the container's parent gives it
     * ConstraintLayout params, and it throws if no container is set.
     */
    override fun onChangeContainerSize(percent: Float) {
        SCLogHandler.i(TAG, "Setting up percent width of structured content container")
        (mStructuredContentContainer?.layoutParams as ConstraintLayout.LayoutParams).apply {
            matchConstraintPercentWidth = percent
        }
        // Layout params were changed in place, so a relayout is needed for the new percent width
        // to take effect.
        mStructuredContentContainer?.requestLayout()
    }

    private fun constructContainerDescription(element: BaseElement, containerViewGroup: ViewGroup): String {
        return if (element is CarouselElement) {
            val carouselElementSize = element.elementList.size
            // An empty carousel falls back to the single-element wording. Otherwise the count is
            // used, so a carousel of 3 yields the plural string with 3.
            if (carouselElementSize < 1) {
                context.getString(R.string.lp_sc_single_element, containerViewGroup.contentDescription)
            } else {
                context.getString(R.string.lp_sc_plural_elements, carouselElementSize)
            }
        } else {
            context.getString(R.string.lp_sc_single_element, containerViewGroup.contentDescription)
        }
    }
}
