package com.lanvino.common.customelements.internal.views

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image that fades in and out repeatedly while blinking (e.g. the red dot shown while a call is
 * recorded).
 */
class BlinkImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private var animator: ValueAnimator? = null

    val isBlinking: Boolean
        get() = animator != null

    /** Starts blinking; a blink already running is restarted from fully shown. */
    fun startBlinking() {
        animator?.cancel()
        alpha = 1f
        animator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f).apply {
            duration = BLINK_HALF_PERIOD_MS
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    /**
     * Stops blinking. With [leaveHidden] the image stays faded out, otherwise it stays fully
     * shown.
     */
    fun stopBlinking(leaveHidden: Boolean) {
        animator?.cancel()
        animator = null
        alpha = if (leaveHidden) 0f else 1f
    }

    override fun onDetachedFromWindow() {
        // An endless animator would keep the view alive after it left the window.
        if (isBlinking) {
            stopBlinking(false)
        }
        super.onDetachedFromWindow()
    }

    private companion object {
        const val BLINK_HALF_PERIOD_MS = 600L
    }
}
