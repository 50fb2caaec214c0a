package com.lanvino.common.util.kotlin

import android.view.View

/**
 * Hides the view but keeps its space in the layout (INVISIBLE, not GONE).
 */
fun View.setInvisible() {
    visibility = View.INVISIBLE
}
