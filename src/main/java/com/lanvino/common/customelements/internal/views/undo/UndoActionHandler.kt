package com.lanvino.common.customelements.internal.views.undo

import androidx.annotation.StringRes

/**
 * The undo bar of an activity, as screens use it: set the message, the button text, how long it
 * stays and who hears the undo, then [show] it. Setters return the handler for chaining.
 */
interface UndoActionHandler {
    val isHidden: Boolean

    fun setMessageText(text: String): UndoActionHandler
    fun setMessageText(@StringRes text: Int): UndoActionHandler
    fun setButtonText(@StringRes text: Int): UndoActionHandler

    /** How long the bar stays, in milliseconds, before it hides by itself. */
    fun setDuration(durationMs: Int): UndoActionHandler
    fun setListener(listener: UndoActionView.UndoActionListener?): UndoActionHandler

    /** Shows the bar with the message on up to [maxMessageLines] lines. */
    fun show(maxMessageLines: Int)

    /** Hides the bar, sliding it out when [animate]; the listener hears onUndoHidden. */
    fun hide(animate: Boolean)
}
