/*
 * Walks a parsed element tree through the visit overloads and adds each element's view to the
 * current parent: the root LinearLayout, or the layout being visited. Texts, button titles, map
 * coordinates and reply titles are collected in visiting order and joined into the root's content
 * description. Carousels are built with one fresh visitor per card and shown in a ViewPager. Quick
 * replies report to the quick replies listener, and every other tap goes to the global listener.
 */
package com.evdedex.lp_structured_content.ui.visitor

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evdedex.lp_structured_content.R
import com.evdedex.lp_structured_content.data.model.elements.basic.ButtonElement
import com.evdedex.lp_structured_content.data.model.elements.basic.ImageElement
import com.evdedex.lp_structured_content.data.model.elements.basic.MapElement
import com.evdedex.lp_structured_content.data.model.elements.basic.TextElement
import com.evdedex.lp_structured_content.data.model.elements.complex.CarouselElement
import com.evdedex.lp_structured_content.data.model.elements.complex.LayoutElement
import com.evdedex.lp_structured_content.data.model.elements.complex.QuickRepliesElement
import com.evdedex.lp_structured_content.ui.OnSCActionClickListener
import com.evdedex.lp_structured_content.ui.QRActionClickListener
import com.evdedex.lp_structured_content.ui.viewpager.CustomViewPageOperation
import com.evdedex.lp_structured_content.ui.viewpager.ViewPagerPageListener
import org.json.JSONObject

/**
 * Builds the views of an element tree into [viewGroup], whose content description joins the texts
 * it shows. Images are loaded by the host: on carousel pages through its [CustomViewPageOperation]
 * when its container operations implement one, elsewhere through startImageLoading.
 */
class ViewBuilderVisitor(private val context: Context,
                         private val globalListener: OnSCActionClickListener?,
                         private val containerOperations: StructuredContentContainerOperations?,
                         private val containerUpdates: StructuredContentContainerUpdates,
                         private val pageOperation: CustomViewPageOperation? = null) {
    companion object {
        /**
         * Passed to onChangeContainerSize each time a carousel is built.
         */
        private const val CAROUSEL_WIDTH_PERCENT = 1f
    }

    /**
     * The root handed to the host. Its description starts empty and is replaced as each text is
     * described.
     */
    val viewGroup: ViewGroup = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        contentDescription = ""
    }
    /**
     * The view that add attaches to. visit(LayoutElement) swaps it in and restores it, so children
     * land inside their layout.
     */
    private var parent = viewGroup
    private var quickRepliesListener: QRActionClickListener? = null
    /**
     * Shared by all nesting levels, so text inside a layout still reaches the root's description.
     */
    private val descriptions = mutableListOf<CharSequence>()

    /**
     * The click handler reads this field at tap time, so it can be set after visiting. While it is
     * unset, taps on quick replies do nothing.
     */
    fun setQuickRepliesActionListener(listener: QRActionClickListener) {
        quickRepliesListener = listener
    }

    fun visit(element: TextElement) = add(TextView(context).apply { text = element.text }, element.text)

    fun visit(element: ImageElement) {
        val imageView = ImageView(context)
        add(imageView, null)
        // Falls back to the container's startImageLoading when the page operation call yields
        // null, as it does when there is no page operation.
        pageOperation?.loadImage(imageView, element.url)
            ?: containerOperations?.startImageLoading(imageView, element.url)
    }

    fun visit(element: ButtonElement) =
        add(Button(context).apply { text = element.title; onTap(element.click) }, element.title)

    fun visit(element: MapElement) {
        // The map shows as its coordinates; for example, 1.5 and 2.0 give "1.5, 2.0", which is
        // also the text that gets described.
        val location = "${element.latitude}, ${element.longitude}"
        add(TextView(context).apply { text = location; element.click?.let { onTap(it) } }, location)
    }

    fun visit(element: LayoutElement) {
        val layout = LinearLayout(context).apply {
            orientation = if (element.isVertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            element.click?.let { onTap(it) }
        }
        add(layout, null)
        // Restoring outer after the children lets later siblings of this layout attach to the
        // enclosing parent again.
        val outer = parent
        parent = layout
        element.elementList.forEach { it.accept(this) }
        parent = outer
    }

    fun visit(element: CarouselElement) {
        // Each card gets its own visitor and root, which becomes one page. The container
        // operations serve as the page operation only when they implement CustomViewPageOperation;
        // otherwise images on the page use startImageLoading.
        val pages = element.elementList.map { card ->
            ViewBuilderVisitor(context, globalListener, containerOperations, containerUpdates,
                containerOperations as? CustomViewPageOperation).also { card.accept(it) }.viewGroup
        }
        val pager = ViewPager(context)
        // All pages are built in advance and kept. The page view itself is the key object,
        // compared by identity, and destroyItem only detaches it, so a page that scrolls back
        // reuses the same view.
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            override fun isViewFromObject(view: View, page: Any) = view === page
            override fun instantiateItem(container: ViewGroup, position: Int) =
                pages[position].also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, page: Any) =
                container.removeView(page as View)
        }
        pager.addOnPageChangeListener(ViewPagerPageListener(containerOperations))
        // The pager's height comes from a dimension resource, not from its pages.
        pager.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            context.resources.getDimensionPixelSize(R.dimen.lp_sc_carousel_height))
        add(pager, null)
        // Each page's joined description is added as one entry, so card texts appear in card
        // order.
        pages.forEach { page -> page.contentDescription?.let { describe(it) } }
        containerUpdates.onChangeContainerSize(CAROUSEL_WIDTH_PERCENT)
    }

    fun visit(element: QuickRepliesElement) {
        val row = LinearLayout(context)
        element.replies.forEach { reply ->
            row.addView(Button(context).apply {
                text = reply.title
                setOnClickListener { quickRepliesListener?.onClick(reply.click) }
            })
            // Titles are described as the buttons are made, although the row is attached only
            // after the loop.
            describe(reply.title)
        }
        add(row, null)
        // Called once the row is in place.
        containerOperations?.onQuickRepliesLoaded()
    }

    private fun View.onTap(click: JSONObject) = setOnClickListener { globalListener?.onClick(click) }

    /**
     * Every view goes to the current parent. A null description, as for images, layouts and
     * pagers, adds nothing to the description.
     */
    private fun add(view: View, description: CharSequence?) {
        parent.addView(view)
        description?.let { describe(it) }
    }

    /**
     * The whole list is joined again each time, so the root always describes every entry so far,
     * for example "Hi, OK, 1.5, 2.0".
     */
    private fun describe(description: CharSequence) {
        descriptions.add(description)
        viewGroup.contentDescription = descriptions.joinToString(", ")
    }
}
