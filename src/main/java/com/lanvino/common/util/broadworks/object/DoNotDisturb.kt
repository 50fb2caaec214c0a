package com.lanvino.common.util.broadworks.`object`

/** Xsi `<DoNotDisturb>`: calls are refused while active; ringSplash plays a short ring meanwhile. */
data class DoNotDisturb(var isActive: Boolean = false, var isRingSplash: Boolean = false) {
    fun clone() = copy()
}
