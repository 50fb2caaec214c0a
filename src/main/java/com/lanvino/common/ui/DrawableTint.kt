package com.lanvino.common.ui

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

/** [Drawable.tintWithColorProper] in the plain form: the drawable tinted with [color]. */
fun tintWithColorProper(drawable: Drawable, @ColorInt color: Int): Drawable = drawable.tintWithColorProper(color)
