/*
 * Plays a looping illustration made of a cover view, an opened view, a phone view and a checkmark
 * inside a container. setup binds these views from a root view, loads themed drawables and resets
 * every view, and it must run before start or cancel do anything. start makes runSequence build
 * one pass of chained AnimatorSets, and the end listener of each pass builds and starts the next
 * until cancel stops it. The isUsa flag picks a pass with a four-page flip or a simpler pass with
 * a pause, and it sets the offsets. active, prepared and coverSwapped are the state that the
 * listeners share.
 */
package ixrerex.nfc

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.res.ResourcesCompat
import com.ixrerex.commons.utils.ScreenUtil
import com.ixrerex.core.extraction.nfc.R
import java.util.ArrayList
import java.util.Collections
import javax.security.auth.Destroyable
import kotlin.math.abs

class NfcCardAnimator(context: Context) : Destroyable {
    
    /**
     * Nullable so that destroy can drop it; setup takes the root view's context again when it is
     * null.
     */
    private var context: Context? = context
    /**
     * True while passes should keep looping; cleared by the cancel listener or by a failed build.
     */
    private var active = false
    /**
     * Set as the last step of setup and cleared by destroy; start and cancel return early while it
     * is false.
     */
    private var prepared = false
    /**
     * Makes the mid-flip cover drawable swap happen once per page-flip pass; reset when that set
     * starts.
     */
    private var coverSwapped = false
    
    private var coverOnlyDrawable: Drawable? = null
    private var coverDrawable: Drawable? = null
    private var pageDrawable: Drawable? = null
    
    private var openedView: ImageView? = null
    private var coverView: ImageView? = null
    private var phoneView: ImageView? = null
    private var checkmarkView: ImageView? = null
    private var containerLayout: RelativeLayout? = null
    
    /**
     * Replaced at the start of every pass, so cancel always reaches the pass that is running.
     */
    private var animatorSet = AnimatorSet()
    private var interpolator: TimeInterpolator? = null
    /**
     * Computed once from the constructor's context and used as the base for the phone's vertical
     * moves: if it comes out at 288, the phone sits at 43.2, then moves to 115.2 and then to 187.2
     * px.
     */
    private val sizePx = ScreenUtil.dpToPx(context, 144)
    
    private var offsetY = 0F
    private var offsetX = 0F
    private var isUsa = false
    private var startTime: Long = 0
    
    /**
     * cancel runs before prepared is cleared, because cancel returns early once prepared is false.
     */
    override fun destroy() {
        cancel()
        prepared = false
        
        context = null
        openedView = null
        coverView = null
        phoneView = null
        checkmarkView = null
        containerLayout = null
    }
    
    /**
     * Reports !active, so an animator that was never started or has stopped counts as destroyed.
     */
    override fun isDestroyed(): Boolean {
        return !active
    }
    
    /**
     * Restores the front cover drawable, which the previous pass's flip swapped out, and shifts
     * the cover by offsetX. The fade starts 200 ms into the set and lasts 200 ms.
     */
    private fun createCoverFadeIn(): AnimatorSet {
        val set = AnimatorSet()
        coverView?.setImageDrawable(coverDrawable)
        coverView?.translationX = offsetX
        
        val fadeIn = coverView?.let {
            ObjectAnimator.ofFloat(it, View.ALPHA, 0f, 1f).apply {
                startDelay = 200
                duration = 200
                interpolator = AnticipateInterpolator()
            }
        }
        
        set.play(fadeIn)
        
        return set
    }
    
    private fun createFadeOutAnimation(): AnimatorSet {
        val set = AnimatorSet()
        // Runs when the pass is built, not when the fade-out plays, so the cover starts every pass
        // hidden before the cover fade-in raises it.
        coverView?.alpha = 0F
        
        // Only the page-flip pass shows the opened view, so only that pass fades it out.
        val viewList = if (isUsa) {
            listOf(openedView, phoneView, checkmarkView)
        } else {
            listOf(phoneView, checkmarkView)
        }
        
        val fadeList = ArrayList<Animator>()
        for (image in viewList) {
            val alphaOut = ObjectAnimator.ofFloat(image, "alpha", 1f, 0f).apply {
                duration = 200
            }
            fadeList.add(alphaOut)
        }
        
        set.playTogether(Collections.unmodifiableList(fadeList))
        return set
    }
    
    /**
     * Each single-value animator starts from the phone's translationY at that moment (0.15 of
     * sizePx after the zoom). Each move waits 600 ms and then runs 600 ms, so the two moves take
     * 2400 ms in sequence.
     */
    private fun createPhoneSlideAnimation(): AnimatorSet {
        val set = AnimatorSet()
        phoneView?.let {
            val slideOut = ObjectAnimator.ofFloat(it, View.TRANSLATION_Y, sizePx * 0.4f).apply {
                startDelay = 600
                duration = 600
                interpolator = this@NfcCardAnimator.interpolator
            }
            
            val slideBack = ObjectAnimator.ofFloat(phoneView, View.TRANSLATION_Y, sizePx * 0.65f).apply {
                startDelay = 600
                duration = 600
                interpolator = this@NfcCardAnimator.interpolator
            }
            set.playSequentially(slideOut, slideBack)
        }
        return set
    }
    
    /**
     * Does nothing before setup, and does nothing while a loop is already running, so repeated
     * calls never stack passes.
     */
    @Synchronized fun start() {
        if (!prepared) {
            return
        }
        
        if (!active) {
            active = true
            runSequence()
        }
    }
    
    /**
     * Also called from the end listener to start the next pass. Every pass gets new sub-sets,
     * because building them changes views, adds page views and registers listeners on the new
     * animatorSet. Any exception while building or starting leaves active false, so a later start
     * can try again.
     */
    @Synchronized private fun runSequence() {
        try {
            if (!active) {
                return
            }
            
            // Must be assigned before the builders run, because createPageFlipAnimation registers
            // its cancel listener on this field.
            animatorSet = AnimatorSet()
            startTime = SystemClock.uptimeMillis()
            
            if (isUsa) {
                animatorSet.playSequentially(createCoverFadeIn(), createPageFlipAnimation(), createPhoneZoom(), createPhoneSlideAnimation(), createCheckmarkFadeIn(), createCheckmarkRotation(1000), createFadeOutAnimation())
            } else {
                // This pass uses a 500 ms pause where the other pass flips the pages; every other
                // step is the same.
                animatorSet.playSequentially(createCoverFadeIn(), createCheckmarkRotation(500), createPhoneZoom(), createPhoneSlideAnimation(), createCheckmarkFadeIn(), createCheckmarkRotation(1000), createFadeOutAnimation())
            }
            
            // Loops the sequence until it gets cancelled
            animatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    // The framework calls onAnimationCancel before onAnimationEnd, so clearing
                    // active here keeps the end listener from starting another pass.
                    active = false
                }
                
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    if (active) {
                        // Returns every view to alpha 0 and an untransformed state, so each pass
                        // starts from the same point.
                        resetViewState(coverView)
                        resetViewState(openedView)
                        resetViewState(phoneView)
                        resetViewState(checkmarkView)
                        runSequence()
                    }
                }
            })
            
            animatorSet.start()
        } catch (ignore: Exception) {
            active = false
        }
    }
    
    /**
     * Cancelling fires the pass listeners, which clear active and remove any page views that were
     * added.
     */
    @Synchronized fun cancel() {
        if (!prepared) {
            return
        }
        
        animatorSet.cancel()
    }
    
    private fun createPageFlipAnimation(): AnimatorSet {
        val set = AnimatorSet()
        // Both values fall back to 0 when the context is missing. With a screen height of 1920 px
        // and a density of 3, the camera distance is 1920 * 2 * 3 = 11520.
        val density = context?.resources?.displayMetrics?.density ?: 0f
        val cameraDistance = (if (context?.resources?.displayMetrics?.heightPixels != null) context!!.resources!!.displayMetrics!!.heightPixels * 2 else 0)
        
        val pages = (0..3).map {
            ImageView(context).apply {
                layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                setImageDrawable(pageDrawable)
                alpha = 0f
                translationX = offsetX
                translationY = offsetY
                this.cameraDistance = cameraDistance * density
            }
        }
        
        // Four new pages are added on every pass and taken away again by the end or cancel
        // listeners below.
        for (page in pages) {
            containerLayout?.addView(page)
        }
        
        // A pass cancelled before this set starts never ends it, so the pass removes the pages.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                for (page in pages) {
                    containerLayout?.removeView(page)
                }
            }
        })
        
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // The opened view stays hidden until revealPageAnim shows it, and coverSwapped is
                // reset so this pass can swap the cover once.
                openedView?.alpha = 0f
                openedView?.cameraDistance = cameraDistance * density
                coverView?.cameraDistance = cameraDistance * density
                coverSwapped = false
                
                super.onAnimationStart(animation)
            }
            
            override fun onAnimationEnd(animation: Animator) {
                // Hides the flipped cover and takes away this pass's pages before the phone zoom
                // starts.
                coverView?.alpha = 0f
                for (page in pages) {
                    containerLayout?.removeView(page)
                }
                
                super.onAnimationEnd(animation)
            }
        })
        
        // A 1 ms step at 199 ms makes the opened view appear 200 ms into the set, just as the
        // first page starts to flip.
        val revealPageAnim = openedView?.let {
            ObjectAnimator.ofFloat(it, View.ALPHA, 0f, 1f).apply {
                startDelay = 199
                duration = 1
            }
        }
        
        val coverFlipAnim = flipPage(coverView, 400, 0, true)
        coverFlipAnim?.addUpdateListener {
            // Shows the first page once the cover is almost halfway over, so the page behind it
            // appears as the cover leaves.
            if (it.animatedFraction >= 0.45) {
                pages[0].alpha = 1f
            }
        }
        
        // The 1000 ms delay comes after the cover fade-in ends, because the pass plays its steps
        // in sequence.
        set.setStartDelay(1000)
        
        // The pages start at 200, 300, 400 and 600 ms and end at 1000, 1100, 1400 and 1800 ms, so
        // the set ends 1800 ms after its delay.
        set.playTogether(coverFlipAnim, revealPageAnim, flipPage(pages[0], 800, 200, false), flipPage(pages[1], 800, 300, false), flipPage(pages[2], 1000, 400, false), flipPage(pages[3], 1200, 600, false))
        
        return set
    }
    
    private fun createCheckmarkFadeIn(): AnimatorSet {
        val set = AnimatorSet()
        set.addListener(object : AnimatorListenerAdapter() {
            // Runs when the set starts rather than when it is built, because the zoom and slide
            // steps move the phone first, and the view sizes are only known after layout. Example:
            // phone translationX 100 and width 200 give a center of 200, and a checkmark 40 wide
            // then gets translationX 180.
            override fun onAnimationStart(animation: Animator) {
                // Centers the checkmark on the phone
                val phoneCenterX = phoneView?.let { it.translationX + it.width / 2f }
                val phoneCenterY = phoneView?.let { it.translationY + it.height / 2f }
                val checkMarkView = checkmarkView
                
                if (phoneCenterX != null && phoneCenterY != null && checkMarkView != null) {
                    checkMarkView.translationX = phoneCenterX - checkMarkView.width / 2f
                    checkMarkView.translationY = phoneCenterY - checkMarkView.height / 2f
                }
                
                super.onAnimationStart(animation)
            }
        })
        val animator = checkmarkView?.let {
            ObjectAnimator.ofFloat(it, View.ALPHA, 0f, 1f).apply {
                duration = 400
                interpolator = AnticipateOvershootInterpolator()
            }
        }
        
        set.play(animator)
        
        return set
    }
    
    /**
     * Can run again on a bound instance; a running loop is cancelled first. The casts throw if the
     * root view lacks any of the ids or if a view has another type. The USA offsets are 100 dp
     * across and 4 dp down, the others 48 dp and 8 dp.
     */
    @Synchronized fun setup(rootView: View, isUsa: Boolean) {
        if (active) {
            cancel()
        }
        
        this.isUsa = isUsa
        // destroy() drops the context, so a setup after it takes the root view's.
        context = context ?: rootView.context
        
        if (isUsa) {
            offsetX = ScreenUtil.dpToPx(context, 100).toFloat()
            offsetY = ScreenUtil.dpToPx(context, 4).toFloat()
        } else {
            offsetX = ScreenUtil.dpToPx(context, 48).toFloat()
            offsetY = ScreenUtil.dpToPx(context, 8).toFloat()
        }
        
        // The same path curve is shared by the phone moves, the zoom and every page flip.
        interpolator = PathInterpolator(0.25F, 0F, 0.25F, 1F)
        containerLayout = rootView.findViewById<View>(R.id.animation_container) as RelativeLayout
        containerLayout?.alpha = 1F
        
        coverView = rootView.findViewById<View>(R.id.iv_pp_cover) as ImageView
        openedView = rootView.findViewById<View>(R.id.iv_pp_opened) as ImageView
        phoneView = rootView.findViewById<View>(R.id.iv_phone) as ImageView
        checkmarkView = rootView.findViewById<View>(R.id.iv_checkmark) as ImageView
        
        // The drawables are looked up in the root view's resources, while the style theme comes
        // from the context field.
        val resources = rootView.context.resources
        loadDrawables(resources)
        
        resetViewState(coverView)
        resetViewState(openedView)
        resetViewState(phoneView)
        resetViewState(checkmarkView)
        
        // Set only after every view is bound and reset, so start cannot run a pass on views that
        // are not ready.
        prepared = true
    }
    
    private fun loadDrawables(resources: Resources) {
        
        // Uses the customization style from the theme if set, the default style otherwise
        val theme = context?.theme
        val typedValue = TypedValue()
        // The theme attribute, when it resolves, names a style resource whose id is taken from
        // typedValue.data; otherwise the library's default style is used.
        val styleResId = if (theme?.resolveAttribute(R.attr.nfc_customization, typedValue, true) == true) typedValue.data else R.style.Nfc_Customization
        
        // Loading through a theme built from that style lets theme attributes inside the drawables
        // take the customized values.
        val themedContext = ContextThemeWrapper(context, styleResId)
        coverDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ixrerex_nfc_pp_cover, themedContext.theme)
        pageDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ixrerex_nfc_pp_page, themedContext.theme)
        coverOnlyDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ixrerex_nfc_pp_cover_only, themedContext.theme)
        openedView?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ixrerex_nfc_pp_open, themedContext.theme))
        phoneView?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ixrerex_nfc_device, themedContext.theme))
        checkmarkView?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ixrerex_nfc_check_white, themedContext.theme))
    }
    
    /**
     * Returns null when the view is missing. The pages pivot on their left coordinate and the
     * cover on its own left edge, then turn from 0 to -180 degrees on the Y axis.
     */
    private fun flipPage(viewToFlip: View?, animDuration: Long, animStartDelay: Long, isCover: Boolean): ObjectAnimator? {
        if (viewToFlip == null) {
            return null
        }
        viewToFlip.rotationY = 0F
        if (!isCover) {
            viewToFlip.pivotX = viewToFlip.left.toFloat()
        } else {
            viewToFlip.pivotX = 0F
        }
        
        val flipAnimator = ObjectAnimator.ofFloat(viewToFlip, View.ROTATION_Y, 0F, -180F).apply {
            duration = animDuration
            startDelay = animStartDelay
            interpolator = this@NfcCardAnimator.interpolator
        }
        
        flipAnimator.addUpdateListener {
            // Pages are created with alpha 0 and only become visible once their delayed flip has
            // started.
            if (it.animatedFraction >= 0.01) {
                viewToFlip.alpha = 1f
            }
            
            // Halfway through the flip the cover shows its back side
            if (it.animatedFraction >= 0.5) {
                // Every flip carries this check, but coverSwapped lets only the first one past
                // halfway swap the drawable; the cover, starting at 0 ms and taking 400 ms, gets
                // there first.
                if (!coverSwapped) {
                    coverView?.setImageDrawable(coverOnlyDrawable)
                    coverSwapped = true
                }
            }
        }
                
        return flipAnimator
    }
    
    private fun createPhoneZoom(): AnimatorSet {
        val set = AnimatorSet()
        
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                phoneView?.let {
                    // Example: with offsetX 300, a phone 400 wide and offsetY 12, the phone's
                    // translationX becomes 300 + 50 - 6 = 344.
                    it.translationX = offsetX + abs(offsetX - it.width) / 2f - (offsetY / 2)
                }
                
                // The phone starts lower and 10% larger, then fades in while shrinking back to its
                // normal size.
                phoneView?.translationY = sizePx * 0.15f
                phoneView?.scaleX = 1.1f
                phoneView?.scaleY = 1.1f
                super.onAnimationStart(animation)
            }
        })
        set.startDelay = 200
        // The set's duration is also applied to each child animator, so all three children run for
        // 600 ms after a 200 ms delay.
        set.duration = 600
        
        phoneView?.let {
            val alphaAnim = ObjectAnimator.ofFloat(it, View.ALPHA, 0f, 1f).apply {
                duration = 600
                interpolator = this@NfcCardAnimator.interpolator
            }
            
            val scaleXAnim = ObjectAnimator.ofFloat(phoneView, "scaleX", 1.1f, 1f).apply {
                duration = 600
                interpolator = this@NfcCardAnimator.interpolator
            }
            
            val scaleYAnim = ObjectAnimator.ofFloat(phoneView, "scaleY", 1.1f, 1f).apply {
                duration = 600
                interpolator = this@NfcCardAnimator.interpolator
            }
            
            set.playTogether(alphaAnim, scaleXAnim, scaleYAnim)
        }
        
        return set
    }
    
    // Rotates from 0 to 0, so it only acts as a pause of the given length
    private fun createCheckmarkRotation(time: Long): AnimatorSet {
        val set = AnimatorSet()
        
        val animator = checkmarkView?.let {
            ObjectAnimator.ofFloat(it, View.ROTATION_X, 0f, 0f).apply {
                duration = time
                // The start and end values are equal, so this interpolator has no visible effect.
                interpolator = AnticipateOvershootInterpolator()
            }
        }
        
        set.play(animator)
        
        return set
    }
    
    /**
     * Accepts null, and leaves the view hidden with no translation, scale or rotation.
     */
    private fun resetViewState(view: View?) {
        view?.alpha = 0F
        view?.translationX = 0F
        view?.translationY = 0F
        view?.scaleX = 1F
        view?.scaleY = 1F
        view?.rotationX = 0F
        view?.rotationY = 0F
    }
}
