package com.lanvino.common.uiframework.branding

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.annotation.DimenRes

/**
 * Shapes the round dial button's outline, which its elevation shadow follows.
 */
object DialerButtonCustomizer {

    /**
     * An oval outline over the view's bounds, inset on every side by the given dimension so that
     * the shadow stays within the drawn circle.
     */
    @JvmStatic
    fun createOutlineProvider(context: Context, @DimenRes insetRes: Int): ViewOutlineProvider {
        val inset = context.resources.getDimensionPixelSize(insetRes)
        return object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val size = minOf(view.width, view.height) - 2 * inset
                if (size <= 0) {
                    outline.setEmpty()
                    return
                }
                val left = (view.width - size) / 2
                val top = (view.height - size) / 2
                outline.setOval(left, top, left + size, top + size)
            }
        }
    }
}
