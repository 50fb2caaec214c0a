package com.lanvino.common.controller.im.chatroom

import android.graphics.Color

/** Gives each room (or group) name its own background colour for its initials. */
object ChatRoomColorBuilder {

    /**
     * The same name always gives the same colour, and names spread over the whole hue circle.
     * Saturation and brightness are fixed at middling values so white initials stay readable.
     */
    @JvmStatic
    fun getColorFromString(value: String?): Int {
        val hash = (value ?: "").hashCode()
        val hue = Math.floorMod(hash, 360).toFloat()
        return Color.HSVToColor(floatArrayOf(hue, 0.55f, 0.75f))
    }
}
