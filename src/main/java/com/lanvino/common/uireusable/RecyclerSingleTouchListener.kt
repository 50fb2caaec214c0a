package com.lanvino.common.uireusable

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets a list take one finger at a time: a second finger's touches are swallowed, so two rows
 * cannot be tapped (and two actions started) at once.
 */
class RecyclerSingleTouchListener : RecyclerView.OnItemTouchListener {

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean =
        e.actionMasked == MotionEvent.ACTION_POINTER_DOWN || e.pointerCount > 1

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // Intercepted events are the extra fingers' ones: they are dropped here.
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // The single-finger rule holds even when a child asks the list not to intercept.
    }
}
