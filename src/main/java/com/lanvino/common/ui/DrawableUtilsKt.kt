/*
 * Tints a drawable in place, from a color resource or a color int, and returns the same instance.
 */
@file:JvmName("DrawableUtilsKt")

package com.lanvino.common.ui

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun Drawable.tintWithColorRes(context: Context, @ColorRes id: Int): Drawable = tintWithColorProper(color = ContextCompat.getColor(context, id))

fun Drawable.tintWithColorProper(@ColorInt color: Int): Drawable {
  // Without mutate, the tint would spread to other drawables sharing this resource's constant
  // state.
  mutate()
  setTint(color)
  return this
}
