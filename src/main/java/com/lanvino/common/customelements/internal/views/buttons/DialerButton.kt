package com.lanvino.common.customelements.internal.views.buttons

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.ui.PackedColor

/**
 * A dial pad key: the digit large, the letters of the key small below it, and an optional icon
 * (the voicemail sign on "1") beside the letters. From a layout, the digit comes from
 * android:text, the letters from android:hint and the icon from android:src.
 */
class DialerButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val digitView = TextView(context)
    private val lettersView = TextView(context)
    private val iconView = ImageView(context)

    /** Hides the letters line (the digit stays). */
    var hideText: Boolean = false
        set(value) {
            field = value
            lettersView.visibility = if (value) View.GONE else View.VISIBLE
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true

        val a = context.obtainStyledAttributes(attrs, ATTRS)
        digitView.text = a.getText(ATTR_TEXT)
        lettersView.text = a.getText(ATTR_HINT)
        val icon = a.getDrawable(ATTR_SRC)
        a.recycle()

        digitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DIGIT_TEXT_SP)
        digitView.gravity = Gravity.CENTER
        lettersView.setTextSize(TypedValue.COMPLEX_UNIT_SP, LETTERS_TEXT_SP)
        lettersView.gravity = Gravity.CENTER

        val lettersRow = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            addView(iconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(lettersView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        addView(digitView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(lettersRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setIcon(icon)
    }

    /** Shows [icon] beside the letters; null removes it. */
    fun setIcon(icon: Drawable?) {
        iconView.setImageDrawable(icon)
        iconView.visibility = if (icon == null) View.GONE else View.VISIBLE
    }

    /** Colours the digit, the letters and the icon. */
    fun setContentColor(color: Int) {
        digitView.setTextColor(color)
        lettersView.setTextColor(color)
        iconView.imageTintList = ColorStateList.valueOf(color)
    }

    /** A touch shows a ripple of [color] spreading beyond the key's bounds. */
    fun setRippleOnTouchUnbounded(color: PackedColor) {
        background = RippleDrawable(ColorStateList.valueOf(color.value), null, null)
    }

    private companion object {
        // Sorted by attribute id, as obtainStyledAttributes requires.
        val ATTRS = intArrayOf(android.R.attr.src, android.R.attr.text, android.R.attr.hint)
        const val ATTR_SRC = 0
        const val ATTR_TEXT = 1
        const val ATTR_HINT = 2
        const val DIGIT_TEXT_SP = 30f
        const val LETTERS_TEXT_SP = 11f
    }
}
