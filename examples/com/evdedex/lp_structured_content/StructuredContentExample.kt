/*
 * Renders one structured content JSON document through StructuredContentHandler inside a
 * Robolectric activity, then taps three kinds of element to show which listener each click
 * reaches. The handler gets the activity, an action listener, a quick-reply listener and one
 * object that serves as both the container operations and the carousel page operations. Logs are
 * subscribed before the layout container is set and the JSON is loaded. After the main looper is
 * idled, the view tree is flattened so that buttons and the carousel's ViewPager can be found
 * without view ids.
 */
package com.evdedex.lp_structured_content

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.evdedex.lp_structured_content.logger.SCLogLevel
import com.evdedex.lp_structured_content.logger.StructuredContentLog
import com.evdedex.lp_structured_content.ui.OnSCActionClickListener
import com.evdedex.lp_structured_content.ui.QRActionClickListener
import com.evdedex.lp_structured_content.ui.viewpager.CustomViewPageOperation
import com.evdedex.lp_structured_content.ui.visitor.StructuredContentContainerOperations
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A host renders a structured content message into a ConstraintLayout, taps a button, a carousel
 * card and a quick reply, and prints what reached its listeners. Run with
 * `mvn -o -B test -Dtest=StructuredContentExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StructuredContentExample {
    /**
     * The root vertical has three children. The first is a card with text, an image and a
     * publishText button. The second is a carousel of two cards whose click objects hold only a
     * card name and no actions. The third is a quickReplies block with Yes and No buttons.
     */
    private val json = """{"type":"vertical","elements":[
        {"type":"vertical","elements":[
            {"type":"text","text":"Your branch appointment"},
            {"type":"image","url":"https://example.org/branch.png"},
            {"type":"button","title":"Book","click":{"actions":[{"type":"publishText","text":"Book"}]}}]},
        {"type":"carousel","elements":[
            {"type":"vertical","click":{"card":"loans"},"elements":[
                {"type":"image","url":"https://example.org/loans.png"},{"type":"text","text":"Loans"}]},
            {"type":"vertical","click":{"card":"savings"},"elements":[{"type":"text","text":"Savings"}]}]},
        {"type":"quickReplies","replies":[
            {"type":"button","title":"Yes","click":{"actions":[{"type":"publishText","text":"Yes"}]}},
            {"type":"button","title":"No","click":{"actions":[{"type":"publishText","text":"No"}]}}]}]}"""

    /** The host's part: loads images (here it only names them), hears the library's callbacks. */
    private val host = object : StructuredContentContainerOperations, CustomViewPageOperation {
        // Image loading is only printed, so no bitmap is ever set on the ImageView passed in.
        override fun startImageLoading(imageView: ImageView, imageUrl: String) = println("host loads image $imageUrl")
        override fun loadImage(imageView: ImageView, imageUrl: String) = println("host loads card image $imageUrl")
        override fun onStructuredContentLoaded() = println("structured content loaded")
        override fun onCarouselScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) =
            println("carousel scrolled to page $position")
        override fun onQuickRepliesLoaded() = println("quick replies shown")
    }

    @Test
    fun renderAndTap() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = ConstraintLayout(activity)
        activity.setContentView(ConstraintLayout(activity).apply {
            addView(container, ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        val handler = StructuredContentHandler(activity,
            object : OnSCActionClickListener {
                override fun onClick(click: JSONObject) = println("action listener got $click")
            },
            object : QRActionClickListener {
                override fun onClick(click: JSONObject) = println("quick reply listener got $click")
            },
            host)
        handler.subscribeToLogs(object : StructuredContentLog {
            override fun log(level: SCLogLevel, message: String) = println("log ${level.apiName}: $message")
        })
        handler.setLayoutContainer(container)
        handler.load(JSONObject(json))
        // Idling the main looper runs any work that load queued there, so the rendered view tree
        // is complete before it is walked and the content description is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("container description: ${container.contentDescription}")

        val views = mutableListOf<View>()
        // Recursive depth-first walk, parent before children, so views ends up holding the
        // container itself and every descendant of it.
        fun walk(v: View) { views += v; (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { walk(g.getChildAt(it)) } } }
        walk(container)
        println("tap button 'Book'")
        // first throws NoSuchElementException when no rendered Button has that exact title, so a
        // change in how button titles are rendered stops the test here.
        views.filterIsInstance<Button>().first { it.text == "Book" }.performClick()
        println("tap the first carousel card")
        ((views.filterIsInstance<ViewPager>().single().getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        println("tap quick reply 'Yes'")
        // The title Yes appears only in the quickReplies block, so this click shows which of the
        // two listeners receives quick reply actions.
        views.filterIsInstance<Button>().first { it.text == "Yes" }.performClick()
    }
}
