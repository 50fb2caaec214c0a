package com.lanvino.common.customelements.internal

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View

/**
 * Short view animations: sliding a bar up out of sight and back, and fading a row in or out while
 * it slides.
 */
object AnimationUtils {

    /** Key of a Boolean in the options bundle: make the view INVISIBLE once it has slid away. */
    const val FLAG_MAKE_INVISIBLE_AFTER_ANIMATION = "make_invisible_after_animation"

    private const val SLIDE_DURATION_MS = 250L
    private const val FADE_DURATION_MS = 300L

    /** Slides [view] to [translationY] (negative: up), e.g. minus its height to hide a top bar. */
    @JvmStatic
    @JvmOverloads
    fun animateViewUp(view: View, translationY: Int, options: Bundle? = null) {
        val makeInvisible = options?.getBoolean(FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, false) ?: false
        view.animate().cancel()
        view.animate()
            .translationY(translationY.toFloat())
            .setDuration(SLIDE_DURATION_MS)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.animate().setListener(null)
                    if (makeInvisible) view.visibility = View.INVISIBLE
                }
            })
            .start()
    }

    /** Slides [view] from [fromTranslationY] back down to its place. */
    @JvmStatic
    fun animateViewDown(view: View, fromTranslationY: Int) {
        view.animate().setListener(null)
        view.animate().cancel()
        view.translationY = fromTranslationY.toFloat()
        view.visibility = View.VISIBLE
        view.animate().translationY(0f).setDuration(SLIDE_DURATION_MS).start()
    }

    /**
     * Makes [view] visible, fading it in while it slides in from the left; [listener] hears the
     * end, [endListener] runs afterwards when given.
     */
    @JvmStatic
    @JvmOverloads
    fun fadeInSlideIn(view: View, listener: Animator.AnimatorListener? = null, endListener: Runnable? = null) {
        view.alpha = 0f
        view.translationX = -view.width.toFloat().coerceAtLeast(view.resources.displayMetrics.density * 48)
        view.visibility = View.VISIBLE
        runAfter(play(view, 1f, 0f, listener), endListener)
    }

    /**
     * Fades [view] out while it slides out to the left; [listener] hears the end (the caller removes
     * or hides the view), [endListener] runs afterwards when given.
     */
    @JvmStatic
    @JvmOverloads
    fun fadeOutSlideOut(view: View, listener: Animator.AnimatorListener?, endListener: Runnable? = null) {
        val target = -view.width.toFloat().coerceAtLeast(view.resources.displayMetrics.density * 48)
        runAfter(play(view, 0f, target, listener), endListener)
    }

    private fun runAfter(set: AnimatorSet, endListener: Runnable?) {
        if (endListener == null) return
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                endListener.run()
            }
        })
    }

    private fun play(view: View, alpha: Float, translationX: Float, listener: Animator.AnimatorListener?): AnimatorSet {
        val set = AnimatorSet()
        set.playTogether(
            ObjectAnimator.ofFloat(view, View.ALPHA, alpha),
            ObjectAnimator.ofFloat(view, View.TRANSLATION_X, translationX)
        )
        set.duration = FADE_DURATION_MS
        listener?.let { set.addListener(it) }
        set.start()
        return set
    }
}
