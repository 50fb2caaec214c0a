package com.lanvino.common.customelements

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.customelements.internal.views.indexer.LetterIndex

/**
 * A letter column beside a sorted list: [updateClusters] groups the list's rows by the first
 * letter of their key, and touching a letter scrolls the list (through its layout manager) to the
 * first row of that letter.
 */
class IndexLettersAZ @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private var layoutManager: LinearLayoutManager? = null
    private var index = LetterIndex(emptyList())

    init {
        gravity = Gravity.CENTER
    }

    fun setRecyclerLayoutManager(layoutManager: LinearLayoutManager) {
        this.layoutManager = layoutManager
    }

    /** [items] must be in the list's order; [key] gives the text whose first letter groups a row. */
    fun <T> updateClusters(items: List<T>, key: (T) -> String) {
        index = LetterIndex(items.map { key(it).firstOrNull() ?: LetterIndex.OTHER })
        text = index.letters.joinToString("\n")
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (height > 0) {
                    layoutManager?.scrollToPositionWithOffset(index.positionForFraction(event.y / height), 0)
                }
            }
        }
        return true
    }
}
