package com.lanvino.common.uireusable

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * A frame (a video preview) that the user drags around inside its parent. Dropped, it settles
 * in the nearest corner; a double tap maximizes it or brings it back to its small size. Every
 * move, drop and size change is reported through [getPositionObservable], so the screen can keep
 * the preview's place and size across layouts.
 */
class DragDropFrameLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * [currentPosition] is where the frame is now (its top-left corner in the parent),
     * [nextPosition] where it is going to rest once the drag ends.
     */
    class OnPositionChangedEvent(
            @JvmField val origin: View,
            @JvmField val isMaximized: Boolean,
            @JvmField val currentPosition: PointF,
            @JvmField val nextPosition: PointF
    )

    private val positionSubject: Subject<OnPositionChangedEvent> = PublishSubject.create<OnPositionChangedEvent>().toSerialized()
    private var maximized = false
    private var dragging = false
    private var touchOffsetX = 0f
    private var touchOffsetY = 0f

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            maximized = !maximized
            report(restingPosition())
            return true
        }
    })

    fun getPositionObservable(): Observable<OnPositionChangedEvent> = positionSubject.hide()

    val isMaximized: Boolean
        get() = maximized

    /** Brings a maximized frame back to its small size; a small one stays as it is. */
    fun minimize() {
        if (maximized) {
            maximized = false
            report(restingPosition())
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        val parentView = parent as? View ?: return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchOffsetX = event.rawX - x
                touchOffsetY = event.rawY - y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (!maximized) {
                val newX = (event.rawX - touchOffsetX).coerceIn(0f, (parentView.width - width).coerceAtLeast(0).toFloat())
                val newY = (event.rawY - touchOffsetY).coerceIn(0f, (parentView.height - height).coerceAtLeast(0).toFloat())
                if (newX != x || newY != y) {
                    dragging = true
                    x = newX
                    y = newY
                    report(nearestCorner(parentView))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                val corner = nearestCorner(parentView)
                animate().x(corner.x).y(corner.y).setDuration(SETTLE_DURATION_MS)
                        .withEndAction { report(corner) }
                        .start()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun restingPosition(): PointF {
        val parentView = parent as? View
        return if (maximized || parentView == null) PointF(0f, 0f) else nearestCorner(parentView)
    }

    private fun nearestCorner(parentView: View): PointF {
        val maxX = (parentView.width - width).coerceAtLeast(0).toFloat()
        val maxY = (parentView.height - height).coerceAtLeast(0).toFloat()
        return PointF(if (x + width / 2f < parentView.width / 2f) 0f else maxX,
                if (y + height / 2f < parentView.height / 2f) 0f else maxY)
    }

    private fun report(nextPosition: PointF) {
        positionSubject.onNext(OnPositionChangedEvent(this, maximized, PointF(x, y), nextPosition))
    }

    private companion object {
        const val SETTLE_DURATION_MS = 150L
    }
}
