/*
 * Builds Android views from structured-content JSON with StructuredContentHandler and checks the
 * resulting tree, the host callbacks, click routing, accessibility text and logging. A shared
 * events list records each host and listener callback in order, so tests can assert on call order
 * as well as content. handler() attaches the container before any load. Robolectric's main looper
 * is idled before the views are inspected.
 */
package com.evdedex.lp_structured_content

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.evdedex.lp_structured_content.logger.SCLogLevel
import com.evdedex.lp_structured_content.logger.StructuredContentLog
import com.evdedex.lp_structured_content.ui.OnSCActionClickListener
import com.evdedex.lp_structured_content.ui.QRActionClickListener
import com.evdedex.lp_structured_content.ui.viewpager.CustomViewPageOperation
import com.evdedex.lp_structured_content.ui.visitor.StructuredContentContainerOperations
import com.evdedex.lp_structured_content.utils.getSCAccessibilityAnnounce
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StructuredContentHandlerTest {
    /**
     * Shared by the host and both click listeners. It fills up during load and during taps, so a
     * test clears it when it only wants the taps.
     */
    private val events = mutableListOf<String>()
    /**
     * Implements both the container callbacks and the carousel page callbacks. Top-level images
     * arrive as "image" and carousel card images as "page image", which lets the tests tell the
     * two paths apart.
     */
    private val host = object : StructuredContentContainerOperations, CustomViewPageOperation {
        override fun startImageLoading(imageView: ImageView, imageUrl: String) { events += "image $imageUrl" }
        override fun loadImage(imageView: ImageView, imageUrl: String) { events += "page image $imageUrl" }
        override fun onStructuredContentLoaded() { events += "loaded" }
        override fun onCarouselScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            events += "scrolled $position"
        }
        override fun onQuickRepliesLoaded() { events += "quick replies" }
    }
    private val actions = object : OnSCActionClickListener {
        override fun onClick(click: JSONObject) { events += "action $click" }
    }
    private val replies = object : QRActionClickListener {
        override fun onClick(click: JSONObject) { events += "reply $click" }
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val container = ConstraintLayout(activity)

    /**
     * The container gets a width of 0 inside a ConstraintLayout, so the percent width the handler
     * sets on its layout params decides its size.
     */
    init {
        activity.setContentView(ConstraintLayout(activity).apply {
            addView(container, ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
    }

    /**
     * Card n carries image u plus n, the text "Card n" and the click {"card": n}, so an event
     * names the card that produced it.
     */
    private fun card(n: Int) = """{"type":"vertical","click":{"card":$n},"elements":[
        {"type":"image","url":"u$n"},{"type":"text","text":"Card $n"}]}"""

    /**
     * Holds one element of every kind in a fixed order: text, image, button, map, horizontal,
     * carousel and quick replies. Child indexes and the order of texts in the tests follow that
     * order.
     */
    private val full = JSONObject("""{"type":"vertical","elements":[
        {"type":"text","text":"Hello"},{"type":"image","url":"u0"},
        {"type":"button","title":"Book","click":{"b":1}},
        {"type":"map","latitude":1.5,"longitude":2.5,"click":{"m":1}},
        {"type":"horizontal","elements":[{"type":"text","text":"Inner"}]},
        {"type":"carousel","elements":[${card(1)},${card(2)}]},
        {"type":"quickReplies","replies":[{"type":"button","title":"Yes","click":{"q":1}}]}]}""")

    /**
     * setLayoutContainer must be called before load. Without it, load throws, as
     * checksEmptinessContainerAndInvalidJson shows.
     */
    private fun handler(qr: QRActionClickListener? = null) =
        StructuredContentHandler(activity, actions, qr, host).apply { setLayoutContainer(container) }

    /**
     * The first load puts its root view at index 0 of the container.
     */
    private fun root() = container.getChildAt(0) as ViewGroup

    private fun layOut() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pre-order depth-first search: a matching parent comes before its children, so the list order
     * follows the layout order.
     */
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> = (0 until childCount).flatMap {
        val child = getChildAt(it)
        (if (type.isInstance(child)) listOf(type.cast(child)!!) else emptyList()) +
            ((child as? ViewGroup)?.all(type) ?: emptyList())
    }

    @Test
    fun loadBuildsEveryElementTypeIntoTheContainer() {
        handler().load(full)
        // These events are expected before any idling, so the handler calls them during load
        // itself. Quick replies come just before loaded.
        assertEquals(listOf("image u0", "page image u1", "page image u2", "quick replies", "loaded"), events)
        layOut()
        val texts = root().all(TextView::class.java).map { it.text.toString() }
        // The map shows its latitude and longitude joined by a comma, and the texts of the button,
        // horizontal layout, cards and quick reply appear in document order.
        assertEquals(listOf("Hello", "Book", "1.5, 2.5", "Inner", "Card 1", "Card 2", "Yes"), texts)
        val inner = root().getChildAt(0) as ViewGroup
        // Child 4 of the outer vertical layout is the horizontal element, the fifth in the
        // elements array.
        assertEquals(LinearLayout.HORIZONTAL, (inner.getChildAt(4) as LinearLayout).orientation)
        val pager = root().all(ViewPager::class.java).single()
        assertEquals(2, pager.adapter!!.count)
        // The loaded container is given a percent width of 1, the whole constraint width.
        assertEquals(1f, (container.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth)
        // The description is a fixed prefix followed by every text in tree order, joined by ", ".
        assertEquals("Structured content: Hello, Book, 1.5, 2.5, Inner, Card 1, Card 2, Yes",
            container.contentDescription)
        // Switching pages with no animation is expected to reach onCarouselScrolled with the new
        // position.
        pager.setCurrentItem(1, false)
        assertEquals("scrolled 1", events.last())
    }

    @Test
    fun tapsReachTheHostListeners() {
        handler(replies).load(full)
        layOut()
        events.clear()
        val buttons = root().all(Button::class.java)
        // In tree order the buttons are Book and then the quick reply Yes. Book goes to the action
        // listener and Yes to the reply listener, which gives the first two events.
        buttons.forEach { it.performClick() }
        root().all(TextView::class.java).first { it.text == "1.5, 2.5" }.performClick()
        (root().all(ViewPager::class.java).single().getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        // The map fires its own click object, and tapping the first child of the first page fires
        // card 1's click.
        assertEquals(listOf("action {\"b\":1}", "reply {\"q\":1}", "action {\"m\":1}", "action {\"card\":1}"), events)
        // with a quick replies listener the container takes the view group's own description
        assertEquals(root().contentDescription, container.contentDescription)
    }

    @Test
    fun carouselDescriptionCountsItsCards() {
        handler().load(JSONObject("""{"type":"carousel","elements":[${card(1)},${card(2)},${card(3)}]}"""))
        // A top-level carousel is described by its card count, 3 here, instead of by its texts.
        assertEquals("Carousel of 3 cards", container.contentDescription)
        container.removeAllViews()
        handler().load(JSONObject("""{"type":"carousel","elements":[]}"""))
        // An empty carousel falls back to the text form with nothing after the prefix.
        assertEquals("Structured content: ", container.contentDescription)
    }

    @Test
    fun announcesTheTextsOrTheCardCount() {
        val text = JSONObject("""{"type":"vertical","elements":[{"type":"text","text":"Hi"},{"type":"button","title":"Go","click":{}}]}""")
        // getSCAccessibilityAnnounce gives the same strings without building views: texts for a
        // layout, a card count for a carousel.
        assertEquals("Structured content: Hi, Go", getSCAccessibilityAnnounce(text, container.context))
        val carousel = JSONObject("""{"type":"carousel","elements":[${card(1)},${card(2)}]}""")
        assertEquals("Carousel of 2 cards", getSCAccessibilityAnnounce(carousel, container.context))
    }

    @Test
    fun checksEmptinessContainerAndInvalidJson() {
        val h = handler()
        // Only a layout whose elements array exists and is empty counts as empty. A missing array,
        // a leaf element or the full document does not.
        assertTrue(h.isStructuredContentEmpty(JSONObject("""{"type":"horizontal","elements":[]}""")))
        assertFalse(h.isStructuredContentEmpty(JSONObject("""{"type":"vertical"}""")))
        assertFalse(h.isStructuredContentEmpty(JSONObject("""{"type":"text","text":"a"}""")))
        assertFalse(h.isStructuredContentEmpty(JSONObject(full.toString())))
        assertThrows(IllegalArgumentException::class.java) {
            // Built without setLayoutContainer, so load is expected to throw
            // IllegalArgumentException.
            StructuredContentHandler(activity, actions, replies, host).load(full)
        }
        val logs = mutableListOf<SCLogLevel>()
        h.subscribeToLogs(object : StructuredContentLog {
            override fun log(level: SCLogLevel, message: String) { logs += level }
        })
        h.load(JSONObject("""{"type":"video","url":"x"}"""))
        h.load(JSONObject("""{"type":"button","title":"No click"}"""))
        h.load(JSONObject("""{"type":"vertical","elements":[]}"""))
        // only the missing field warns: ElementParser maps an unknown type to null silently
        assertEquals(listOf(SCLogLevel.WARNING), logs)
        // Each load appends a new root to the same container, so indexes 0 to 2 follow the three
        // loads. The video and the click-less button leave empty roots, while the empty vertical
        // leaves a root holding one empty layout.
        assertEquals(listOf(0, 0, 1), (0 until 3).map { (container.getChildAt(it) as ViewGroup).childCount })
        assertEquals(0, ((container.getChildAt(2) as ViewGroup).getChildAt(0) as ViewGroup).childCount)
    }

    @Test
    fun logSubscriptionDeliversUntilUnsubscribed() {
        val lines = mutableListOf<String>()
        val log = object : StructuredContentLog {
            override fun log(level: SCLogLevel, message: String) { lines += "${level.abbreviation} $message" }
        }
        val h = handler()
        h.subscribeToLogs(log)
        h.load(JSONObject("""{"type":"carousel","elements":[]}"""))
        h.unSubscribeToLogs(log)
        h.load(JSONObject("""{"type":"text"}"""))
        // Only the load before unSubscribeToLogs reaches this listener. The empty carousel logs
        // one line at the level whose abbreviation is I, tagged with the handler's name.
        assertEquals(listOf("I StructuredContentHandler: Setting up percent width of structured content container"), lines)
    }
}
