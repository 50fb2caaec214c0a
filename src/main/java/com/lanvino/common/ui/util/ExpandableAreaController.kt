/*
 * Opens and closes an area when the expand symbol is clicked, turning the symbol to 180 degrees
 * when open and 0 when closed. Clicks animate the turn and report the new state to the callback,
 * while setExpanded sets both at once without calling it.
 */
package com.lanvino.common.ui.util

import android.view.View
import androidx.core.view.isVisible

class ExpandableAreaController(
    private val expandSymbol: View,
    private val expandedArea: View,
    callback: (Boolean) -> Unit
) {

    init {
        expandSymbol.setOnClickListener {
            // The area's current visibility, not a stored flag, decides which way the toggle goes.
            if (expandedArea.isVisible) {
                expandedArea.isVisible = false
                expandSymbol.animate().rotation(0f)
                callback(false)
            } else {
                expandedArea.isVisible = true
                expandSymbol.animate().rotation(180f)
                callback(true)
            }
        }
    }

    fun setExpanded(isExpanded: Boolean) {
        if (isExpanded) {
            expandedArea.isVisible = true
            expandSymbol.rotation = 180f
        } else {
            expandedArea.isVisible = false
            expandSymbol.rotation = 0f
        }
    }
}
