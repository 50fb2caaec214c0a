package com.lanvino.common.customelements.internal.views.undo

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A bar at the bottom of the screen that tells what was just done (e.g. "Favorite removed") with an
 * undo button. It hides by itself after its duration; the listener hears a click on undo, and
 * hears when the bar hides without undo so that the action can be made final.
 */
open class UndoActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), UndoActionHandler {

    interface UndoActionListener {
        fun onUndoClicked()
        fun onUndoHidden()
    }

    /** A listener for which only the undo click matters. */
    abstract class UndoActionAdapter : UndoActionListener {
        override fun onUndoHidden() {
            // Nothing to finish when the bar hides: the action is already final.
        }
    }

    private val messageView = TextView(context)
    private val undoButton = Button(context)
    private var listener: UndoActionListener? = null
    private var durationMs = DEFAULT_DURATION_MS
    private val hideRunnable = Runnable { hide(true) }

    override val isHidden: Boolean
        get() = visibility != View.VISIBLE

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        messageView.ellipsize = TextUtils.TruncateAt.END
        addView(messageView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(undoButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        undoButton.setOnClickListener { onUndoButton() }
        visibility = View.GONE
    }

    override fun setMessageText(text: String): UndoActionHandler = apply { messageView.text = text }

    override fun setMessageText(text: Int): UndoActionHandler = apply { messageView.setText(text) }

    override fun setButtonText(text: Int): UndoActionHandler = apply { undoButton.setText(text) }

    override fun setDuration(durationMs: Int): UndoActionHandler = apply { this.durationMs = durationMs }

    override fun setListener(listener: UndoActionListener?): UndoActionHandler = apply { this.listener = listener }

    override fun show(maxMessageLines: Int) {
        removeCallbacks(hideRunnable)
        messageView.maxLines = maxMessageLines.coerceAtLeast(1)
        animate().cancel()
        translationY = height.toFloat()
        visibility = View.VISIBLE
        animate().translationY(0f).setDuration(ANIMATION_MS).start()
        postDelayed(hideRunnable, durationMs.toLong())
    }

    override fun hide(animate: Boolean) {
        removeCallbacks(hideRunnable)
        if (isHidden) return
        if (animate) {
            animate().cancel()
            animate().translationY(height.toFloat()).setDuration(ANIMATION_MS)
                .withEndAction { visibility = View.GONE }.start()
        } else {
            visibility = View.GONE
        }
        listener?.onUndoHidden()
    }

    private fun onUndoButton() {
        removeCallbacks(hideRunnable)
        val current = listener
        // The undo is handled once: the bar goes away without reporting a final hide.
        listener = null
        current?.onUndoClicked()
        hide(true)
        listener = current
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(hideRunnable)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val DEFAULT_DURATION_MS = 3500
        const val ANIMATION_MS = 200L
    }
}
