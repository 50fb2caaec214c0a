/*
 * Draws a text range over a rounded rectangle. getSize reserves exactly the measured text width.
 * draw fills that width across the line's full height, then draws the text. It puts the shared
 * paint's colour back afterwards, since the same paint draws the rest of the line.
 */
package com.lanvino.common.uireusable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Draws its text as a chip: on a rounded rectangle of one colour, in a text colour of its own
 * (e.g. participant names in a conversation's title).
 */
class RoundedBackgroundSpan(
    context: Context,
    @ColorRes backgroundColorRes: Int,
    @ColorRes textColorRes: Int
) : ReplacementSpan() {

    private val backgroundColor = ContextCompat.getColor(context, backgroundColorRes)
    private val textColor = ContextCompat.getColor(context, textColorRes)
    /**
     * Corner radius in pixels: with a density of 2.0, the 8 dp become 16 px.
     */
    private val cornerRadius = CORNER_RADIUS_DP * context.resources.displayMetrics.density

    /**
     * The font metrics are left alone, so the line keeps the height of the surrounding text, and
     * the width leaves no padding around the text.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        Math.round(paint.measureText(text, start, end))

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val width = paint.measureText(text, start, end)
        val oldColor = paint.color
        paint.color = backgroundColor
        canvas.drawRoundRect(RectF(x, top.toFloat(), x + width, bottom.toFloat()), cornerRadius, cornerRadius, paint)
        paint.color = textColor
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
        paint.color = oldColor
    }

    private companion object {
        const val CORNER_RADIUS_DP = 8f
    }
}
