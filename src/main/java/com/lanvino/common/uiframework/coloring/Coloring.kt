package com.lanvino.common.uiframework.coloring

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.core.graphics.drawable.DrawableCompat
import com.lanvino.common.util.Log

/**
 * Colour maths and coloured drawables for branding. Branding colours are stored as hexadecimal
 * strings ("ff1e88e5", "1e88e5", "#1e88e5"); [decodeColor] turns them into ARGB ints.
 */
class Coloring {

    companion object {
        private const val TAG = "Coloring"

        /**
         * The share of the way to white (or black) that [lightenColor] (or [darkenColor]) goes.
         */
        private const val SHADE_STEP = 0.2f

        /**
         * Colours at least this bright (0..255, perceived brightness) get black text on them.
         */
        private const val BRIGHTNESS_LIMIT = 128

        private val PRESSED_STATES = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_selected)
        )

        /**
         * Six digits are an opaque colour, eight carry the alpha first. An unreadable string is
         * reported and gives transparent.
         */
        @JvmStatic
        fun decodeColor(color: String?): Int {
            val hex = color?.trim()?.removePrefix("#")?.removePrefix("0x")?.removePrefix("0X")
            if (hex.isNullOrEmpty() || hex.length > 8) {
                Log.e(TAG, "Not a colour: '$color'")
                return Color.TRANSPARENT
            }
            val value = hex.toLongOrNull(16)
            if (value == null) {
                Log.e(TAG, "Not a colour: '$color'")
                return Color.TRANSPARENT
            }
            return if (hex.length <= 6) (value or 0xFF000000L).toInt() else value.toInt()
        }

        /**
         * Black for a bright colour, white for a dark one (perceived brightness,
         * (299 R + 587 G + 114 B) / 1000), so text on [color] stays readable.
         */
        @JvmStatic
        fun getContrastColor(color: Int): Int {
            val brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000
            return if (brightness >= BRIGHTNESS_LIMIT) Color.BLACK else Color.WHITE
        }

        /**
         * One step towards white, keeping the alpha.
         */
        @JvmStatic
        fun lightenColor(color: Int): Int = blend(color, 255)

        /**
         * One step towards black, keeping the alpha.
         */
        @JvmStatic
        fun darkenColor(color: Int): Int = blend(color, 0)

        private fun blend(color: Int, target: Int): Int {
            fun channel(value: Int) = Math.round(value + (target - value) * SHADE_STEP)
            return Color.argb(Color.alpha(color), channel(Color.red(color)), channel(Color.green(color)), channel(Color.blue(color)))
        }

        /**
         * [normalColor] normally, [pressedColor] while pressed, focused or selected. [bounds],
         * when given, are kept (e.g. those of the background it replaces).
         */
        @JvmStatic
        @JvmOverloads
        fun createBackgroundDrawable(normalColor: Int, pressedColor: Int, bounds: Rect? = null): StateListDrawable {
            val drawable = StateListDrawable()
            for (state in PRESSED_STATES) {
                drawable.addState(state, ColorDrawable(pressedColor))
            }
            drawable.addState(intArrayOf(), ColorDrawable(normalColor))
            if (bounds != null) {
                drawable.bounds = bounds
            }
            return drawable
        }

        /**
         * Text colours: [normalColor] normally and, while pressed, focused or selected, the
         * contrast of [pressedBackgroundColor], the background it then sits on.
         */
        @JvmStatic
        fun createContrastStateColors(normalColor: Int, pressedBackgroundColor: Int): ColorStateList {
            val pressed = getContrastColor(pressedBackgroundColor)
            return ColorStateList(
                PRESSED_STATES + arrayOf(intArrayOf()),
                intArrayOf(pressed, pressed, pressed, normalColor)
            )
        }
    }

    /**
     * A tinted copy of [drawable]; the original (and others sharing its state) keep their colour.
     */
    fun colorDrawable(drawable: Drawable, color: Int): Drawable {
        val copy = DrawableCompat.wrap(drawable.constantState?.newDrawable()?.mutate() ?: drawable.mutate())
        DrawableCompat.setTint(copy, color)
        return copy
    }

    /**
     * An icon tinted [normalTint] normally and, while pressed, in the contrast of
     * [backgroundOnTouch], the pressed background.
     */
    fun createStateListDrawableWithContrastTintWhenClicked(normalTint: Int, backgroundOnTouch: Int, drawable: Drawable): StateListDrawable =
        stateList(colorDrawable(drawable, normalTint), colorDrawable(drawable, getContrastColor(backgroundOnTouch)))

    /**
     * An icon in the contrast of [normalBackground] normally and in the contrast of
     * [backgroundOnTouch] while pressed, so it stays readable on both backgrounds.
     */
    fun createStateListDrawableWithContrastTintBothForNormalAndWhenClicked(normalBackground: Int, backgroundOnTouch: Int, drawable: Drawable): StateListDrawable =
        stateList(colorDrawable(drawable, getContrastColor(normalBackground)), colorDrawable(drawable, getContrastColor(backgroundOnTouch)))

    private fun stateList(normal: Drawable, pressed: Drawable): StateListDrawable {
        val result = StateListDrawable()
        for (state in PRESSED_STATES) {
            result.addState(state, pressed)
        }
        result.addState(intArrayOf(), normal)
        return result
    }
}
