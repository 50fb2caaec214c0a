package com.lanvino.common.customelements.internal.views.indexer

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider

/**
 * A column of the index letters of a list, shown beside it. [scheduleIndexing] reads the letters of
 * the provider's items (see [IndexedItem]); a touch or drag along the column reports how far down
 * it is, and [getPositionForHeight] turns that into the first row of the letter there.
 */
class IndexLettersView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    fun interface DragListener {
        /** [percent] is how far down the column the finger is, from 0 to 1. */
        fun onDrag(percent: Float)
    }

    fun interface FinishedListener {
        /** Called on the main thread with every letter of the list, in order. */
        fun onIndexingFinished(letters: List<Char>)
    }

    private var dragListener: DragListener? = null
    private var finishedListener: FinishedListener? = null
    private var index = LetterIndex(emptyList())
    private var pendingIndexing: Runnable? = null

    init {
        gravity = Gravity.CENTER
    }

    fun setDragListener(listener: DragListener?) {
        dragListener = listener
    }

    fun setFinishedListener(listener: FinishedListener?) {
        finishedListener = listener
    }

    /**
     * Reads the provider's items now and builds the index on the next frame, so that a burst of
     * data changes is indexed once. A pending indexing is replaced.
     */
    fun scheduleIndexing(provider: ISimpleDataProvider<*>) {
        val rowLetters = (0 until provider.itemsCount).map { position ->
            (provider.getItemAt(position) as? IndexedItem)?.indexLetter ?: LetterIndex.OTHER
        }
        stopIndexing()
        val task = Runnable {
            pendingIndexing = null
            index = LetterIndex(rowLetters)
            text = index.letters.joinToString("\n")
            finishedListener?.onIndexingFinished(index.letters)
        }
        pendingIndexing = task
        post(task)
    }

    /** Drops an indexing that has not run yet. */
    fun stopIndexing() {
        pendingIndexing?.let { removeCallbacks(it) }
        pendingIndexing = null
    }

    /** The first row of the letter at [percent] (0 to 1) of the column's height. */
    fun getPositionForHeight(percent: Float): Int = index.positionForFraction(percent)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = dragListener ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                isPressed = true
                if (height > 0) listener.onDrag(event.y / height)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isPressed = false
        }
        return true
    }

    override fun onDetachedFromWindow() {
        stopIndexing()
        super.onDetachedFromWindow()
    }
}
