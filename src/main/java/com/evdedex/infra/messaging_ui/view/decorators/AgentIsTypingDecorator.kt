/*
 * Draws an animated "agent is typing" indicator under the last RecyclerView item as a decoration,
 * not as an adapter row. setAgentIsTyping stores the flag and avatar URL. The first onDraw
 * inflates, measures and lays out the indicator layout. While typing, each onDraw translates the
 * canvas to the bottom of the last item's view, draws the layout there and invalidates the parent
 * so the ellipsis keeps stepping. getItemOffsets reserves space for the indicator's height, which
 * is known only after that first onDraw.
 */
package com.evdedex.infra.messaging_ui.view.decorators

import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.ui.view.utils.picasso.CircleTransform
import com.evdedex.infra.utils.PicassoUtils

class AgentIsTypingDecorator : RecyclerView.ItemDecoration() {

    private var agentIsTyping: Boolean = false

    private var agentAvatarUrl: String = ""

    private lateinit var ellipsisDrawable: AnimationDrawable

    /**
     * Frame index into ellipsisDrawable, stepped by hand in draw; the drawable is never started as
     * an animation.
     */
    private var currentDrawableIndex: Int = 0

    /**
     * Uptime in milliseconds when the current frame was shown. It starts at 0, so the first draw
     * steps right away.
     */
    private var deltaTime: Long = 0

    private lateinit var avatarView: ImageView

    private lateinit var ellipsisView: ImageView

    private var typingIndicatorRoot: View? = null

    companion object {
        private const val TAG = "AgentIsTypingDecorator"
    }

    fun setAgentIsTyping(agentIsTyping: Boolean, agentAvatarUrl: String) {
        this.agentIsTyping = agentIsTyping
        this.agentAvatarUrl = agentAvatarUrl
        // Before the first onDraw the lateinit views are unset; in that case onDraw applies the
        // stored URL when it inflates.
        if(typingIndicatorRoot != null && agentIsTyping) {
            setAvatarImage(avatarView, agentAvatarUrl)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        parent.adapter?.let { adapter ->
            if (typingIndicatorRoot == null) {
                typingIndicatorRoot = LayoutInflater.from(parent.context).inflate(R.layout.lpmessaging_ui_chat_bubble_agent_is_typing, parent, false)
                avatarView = typingIndicatorRoot!!.findViewById(R.id.lpui_agent_bubbleAvatar)
                if (agentAvatarUrl.isNotEmpty()) {
                    setAvatarImage(avatarView, agentAvatarUrl)
                }
                ellipsisView = typingIndicatorRoot!!.findViewById(R.id.lpui_agent_is_typing_animated_indicator)
                // Requires the indicator image's drawable to be an AnimationDrawable, or this cast
                // throws.
                ellipsisDrawable = ellipsisView.drawable as AnimationDrawable
                // The view is never attached to a parent, so it must be measured and laid out here
                // to have a size to draw at.
                fixLayoutSize(typingIndicatorRoot!!, parent)
                // Offsets laid out before this first draw had no indicator to measure.
                if (agentIsTyping) parent.invalidateItemDecorations()
            }
            if (!agentIsTyping) {
                ellipsisView.visibility = View.GONE
            } else {
                ellipsisView.visibility = View.VISIBLE
                // Null when the last item isn't laid out, for example when it is scrolled off;
                // then nothing is drawn.
                val view = parent.layoutManager?.findViewByPosition(adapter.itemCount - 1)
                view?.let {
                    c.save()
                    c.translate(0f, view.bottom.toFloat())
                    draw(c)
                    c.restore()
                }
                // Requests another frame on every draw while typing, which keeps the ellipsis
                // animating.
                parent.invalidate()
            }
        }
    }

    private fun draw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        // Example: frame 0 lasts 300 ms and was shown at uptime 1000, so the next frame shows on
        // the first draw after 1300; with 3 frames, index 2 wraps to 0.
        if (deltaTime + ellipsisDrawable.getDuration(currentDrawableIndex) < now) {
            deltaTime = now
            currentDrawableIndex++
            currentDrawableIndex %= ellipsisDrawable.numberOfFrames
            // Replaces the view's drawable with one frame; the ellipsisDrawable field keeps the
            // full animation reachable.
            ellipsisView.setImageDrawable(ellipsisDrawable.getFrame(currentDrawableIndex))
        }
        typingIndicatorRoot!!.draw(canvas)
    }

    private fun setAvatarImage(avatarView : ImageView, uriStr:String){
        if(TextUtils.isEmpty(uriStr)) {
            // An empty URL shows the default icon, tinted with agent_avatar_icon_color.
            avatarView.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar)
            avatarView.setColorFilter(ContextCompat.getColor(avatarView.context, R.color.agent_avatar_icon_color), PorterDuff.Mode.MULTIPLY)
        } else {
            avatarView.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar)
            // Clears any tint left by an earlier empty-URL call before Picasso loads the round
            // image.
            avatarView.colorFilter = null
            PicassoUtils.get(avatarView.context).load(uriStr).noPlaceholder().transform(CircleTransform()).into(avatarView)
        }
    }

    private fun fixLayoutSize(view: View, parent: RecyclerView) {

        // Views need LayoutParams or they throw.
        if (view.layoutParams == null) {
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Specs for parent (RecyclerView)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // An unspecified height lets the indicator take its natural height.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        // Specs for the typing indicator view
        val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width)
        val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height)

        view.measure(childWidthSpec, childHeightSpec)

        // Laid out at the origin; onDraw moves the canvas to place it.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        if (parent.adapter != null) {
            // Only the item at the last adapter position gets the extra bottom space.
            if (agentIsTyping && parent.getChildAdapterPosition(view) == parent.adapter!!.itemCount - 1) {
                // Reserves room under the last item for the indicator plus 2 pixels. Before onDraw
                // has inflated the indicator, only the 2 pixels.
                outRect.bottom = (typingIndicatorRoot?.height ?: 0) + 2
            } else {
                outRect.bottom = 0
            }
        }
    }
}
