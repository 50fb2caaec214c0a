package com.lanvino.common.uiframework.lists.recycler

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager whose smooth scrolling speed can be set: [setSpeed] is the time in
 * milliseconds to scroll one inch (the platform default is 25; larger is slower).
 */
class ScrollLinearLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    companion object {
        private const val DEFAULT_MS_PER_INCH = 25f
    }

    private var mMillisecondsPerInch = DEFAULT_MS_PER_INCH

    fun setSpeed(millisecondsPerInch: Float) {
        mMillisecondsPerInch = millisecondsPerInch
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                mMillisecondsPerInch / displayMetrics.densityDpi
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}
