package com.lanvino.common.customelements.internal.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping along its axis can be switched off, so that pages change only from
 * code (tabs, "next" buttons) while the pages themselves still get their touches.
 */
class AxisViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var canSwipe = true

    fun setCanSwipe(canSwipe: Boolean) {
        this.canSwipe = canSwipe
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        canSwipe && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        canSwipe && super.onTouchEvent(ev)

    override fun canScrollHorizontally(direction: Int): Boolean =
        canSwipe && super.canScrollHorizontally(direction)
}
