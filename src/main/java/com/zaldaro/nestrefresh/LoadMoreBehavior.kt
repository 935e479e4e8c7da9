/*
 * Drives a footer view placed below the parent's bottom edge that is pulled into view when a
 * nested vertical touch scroll overshoots a target using RefreshBarScrollBehavior or
 * RefreshScrollBehavior. Overshoot builds up as negative raw distance in scrollOffset, which
 * computeFlingOffset damps into the view's offset, and scrolling back gives that distance up
 * first. When the scroll stops, animateTo settles the footer at targetOffset in STATE_LOADING if
 * it was pulled up by at least its full height and hasMore holds, otherwise back to 0. layoutChild
 * must run first, since it sets the heights both damping formulas use.
 */
package com.zaldaro.nestrefresh

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.zaldaro.nestrefresh.base.BaseBehavior
import kotlin.math.exp
import kotlin.math.ln

class LoadMoreBehavior @JvmOverloads constructor(
    context: Context? = null, attrs: AttributeSet? = null
) : BaseBehavior<View>(context, attrs) {
    /**
     * Current phase, one of the companion constants; setState ignores repeats.
     */
    private var state = STATE_NORMAL
    /**
     * Offset at which the footer is fully shown; setHeaderHeight makes it minus the footer height
     * with margins, e.g. -120 for a 120 px footer.
     */
    var targetOffset = 0
    /**
     * Int.MIN_VALUE marks a height not yet recorded; layoutChild fills both on the first layout
     * only.
     */
    private var headerHeight = Int.MIN_VALUE
    private var parentHeight = Int.MIN_VALUE

    /**
     * Raw, undamped overshoot distance, kept at or below 0 by the scroll handlers and more
     * negative the further the footer is pulled.
     */
    private var scrollOffset = 0f

    /**
     * onStartNestedScroll accepts scrolls only while this is true, and it starts false.
     */
    var isEnabled = false
    private var hasMore = true

    val bounds = Rect()

    /**
     * True while a touch-type nested scroll is under way; animateTo does not animate then.
     */
    private var isTouching = false
    /**
     * Created on the first settle and reused; SettleListener carries the state to apply when a run
     * ends.
     */
    private var animator: ValueAnimator? = null
    private var animatorListener: SettleListener? = null

    override fun onNestedScrollAccepted(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ) {
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, axes, type)
        // Converts the current offset back into raw distance, so a new drag continues from where
        // the footer already sits instead of jumping.
        scrollOffset = computeInitialOffset().toFloat()
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        if (type == ViewCompat.TYPE_TOUCH) {
            isTouching = true
        }

        val started = (axes and ViewCompat.SCROLL_AXIS_VERTICAL) != 0
        if (started) {
            // Any vertical scroll stops a running settle, even while the behavior is disabled.
            animator?.let { if (it.isRunning) it.cancel() }
        }

        return started && isEnabled
    }

    override fun onStopNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        target: View,
        type: Int
    ) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type)

        if (type == ViewCompat.TYPE_TOUCH) {
            isTouching = false
        }

        // With targetOffset negative, this holds once the footer has been pulled up by at least
        // its full height.
        val targetState = if (topAndBottomOffset <= this.targetOffset) {
            resolveLoadingState()
        } else {
            STATE_NORMAL
        }
        animateTo(targetState)
    }

    fun resolveLoadingState(): Int {
        return if (hasMore) STATE_LOADING else STATE_NORMAL
    }

    override fun layoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int) {
        val parentHeight = parent.height

        val lp = child.layoutParams as CoordinatorLayout.LayoutParams

        bounds.left = parent.paddingLeft + lp.leftMargin
        // Now let's layout it
        bounds.right = bounds.left + child.measuredWidth
        // Top edge starts at parent.bottom plus the top margin; negative offsets move the footer
        // up into view.
        bounds.top = parent.bottom + lp.topMargin
        bounds.bottom = bounds.top + child.measuredHeight

        child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom)

        val headerHeight = child.height
        // Recorded once, margins included, so targetOffset brings the whole footer and its margins
        // into view.
        if (this.headerHeight == Int.MIN_VALUE) {
            setHeaderHeight(headerHeight + lp.topMargin + lp.bottomMargin)
        }

        if (this.parentHeight == Int.MIN_VALUE) {
            setParentHeight(parentHeight)
        }
    }

    override fun setTopAndBottomOffset(offset: Int): Boolean {
        return super.setTopAndBottomOffset(offset)
    }

    private fun setHeaderHeight(height: Int) {
        headerHeight = height
        targetOffset = -headerHeight
    }

    private fun setState(state: Int) {
        if (state == this.state) {
            return
        }

        this.state = state
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)

        // dy < 0 means scrolling back toward the content while the footer is pulled out, so the
        // pull is given back before the target scrolls.
        if ((getTargetBehavior(target) is RefreshBarScrollBehavior || getTargetBehavior(target) is RefreshScrollBehavior) && type == ViewCompat.TYPE_TOUCH) {
            if (dy < 0 && scrollOffset < 0) {
                // e.g. with scrollOffset -30, dy -50 consumes only -30 and resets it to 0, while
                // dy -10 consumes all of it and leaves -20.
                if (dy < scrollOffset) {
                    consumed[1] = scrollOffset.toInt()
                    scrollOffset = 0f
                } else {
                    val consume = dy
                    scrollOffset -= consume
                    consumed[1] = consume
                }
                // The offset is recomputed from the whole raw distance rather than shifted by dy,
                // so the damping curve stays consistent.
                setTopAndBottomOffset(computeFlingOffset())
                setState(STATE_DRAGGING)
            }
        }
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int
    ) {
        super.onNestedScroll(
            coordinatorLayout,
            child,
            target,
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed,
            type
        )
        if ((getTargetBehavior(target) is RefreshBarScrollBehavior || getTargetBehavior(target) is RefreshScrollBehavior) && type == ViewCompat.TYPE_TOUCH) {
            // Scroll the target could not take past its end pulls the footer up; e.g. dyUnconsumed
            // 40 lowers scrollOffset by 40.
            if (dyUnconsumed > 0) {
                val consume = dyUnconsumed
                scrollOffset -= consume.toFloat()
                setTopAndBottomOffset(computeFlingOffset())
                setState(STATE_DRAGGING)
            }
        }
    }

    /**
     * Inverse of computeFlingOffset: solves offset = -P(1 - e^(s/2P)) for s, with P the parent
     * height.
     */
    private fun computeInitialOffset(): Int {
        val i = ln(
            (1 + getCurrentOffset().toFloat() / parentHeight).toDouble()
        ) * parentHeight
        // With parentHeight 1000 and offset -100: 2000·ln(0.9) ≈ -211.
        return (i * 2.0).toInt()
    }

    /**
     * Damps raw distance so the offset nears but never reaches -parentHeight: with parentHeight
     * 1000 and scrollOffset -200, -1000·(1 - e^-0.1) ≈ -95.
     */
    private fun computeFlingOffset(): Int {
        val i = -parentHeight * (1 - exp((scrollOffset / parentHeight / 2.0f).toDouble()))
        return i.toInt()
    }

    /**
     * Frame tick callback for the settling animation.
     */
    private fun onOffsetAnimated(animation: ValueAnimator) {
        setTopAndBottomOffset(animation.animatedValue as Int)
    }

    private fun animateTo(state: Int) {
        val startOffset = topAndBottomOffset
        val endOffset = if (state == STATE_LOADING) targetOffset else 0

        // Settle to the end offset unless already there or a touch scroll is in progress
        if (startOffset != endOffset && !isTouching) {
            // Stays settling until SettleListener applies the target state on a normal end.
            setState(STATE_SETTLING)

            var anim = animator
            if (anim == null) {
                anim = ValueAnimator()
                anim.duration = 200
                animator = anim
                anim.interpolator = DecelerateInterpolator()
                anim.addUpdateListener { animation: ValueAnimator ->
                    onOffsetAnimated(animation)
                }
                val listener = SettleListener(state)
                animatorListener = listener
                anim.addListener(listener)
            } else {
                // Cancelling first makes the listener flag the old run as cancelled, so its end
                // does not apply the previous target state.
                if (anim.isRunning) {
                    anim.cancel()
                }
                animatorListener?.setTargetState(state)
            }

            anim.setIntValues(startOffset, endOffset)
            anim.start()
        } else {
            // Already at the end offset or still under a finger: the state changes without moving
            // the footer.
            setState(state)
        }
    }

    /**
     * Applies the target state only when a run ends without being cancelled; the flag resets on
     * each start because the animator is reused.
     */
    private inner class SettleListener(private var targetState: Int) :
        AnimatorListenerAdapter() {
        private var cancelled = false

        fun setTargetState(targetState: Int) {
            this.targetState = targetState
        }

        override fun onAnimationStart(animation: Animator) {
            cancelled = false
        }

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!cancelled) {
                setState(targetState)
            }
        }
    }

    /**
     * Scale for both damping formulas; layoutChild also sets it on the first layout if still
     * unset.
     */
    fun setParentHeight(parentHeight: Int) {
        this.parentHeight = parentHeight
    }

    fun getCurrentOffset(): Int {
        return topAndBottomOffset
    }

    companion object {
        const val STATE_NORMAL: Int = 1
        const val STATE_LOADING: Int = 2
        const val STATE_DRAGGING: Int = 3
        const val STATE_SETTLING: Int = 4
    }
}
