/*
 * Supplies canned message texts by resolving ten string resources and dropping any that resolve to
 * an empty string.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class CannedImPresenter : AbstractPresenter() {
    /**
     * Recomputed on every read. The context must be set by then, or the !! throws.
     */
    val cannedImList: List<String>
        get() {
            return listOf(
                    R.string.tCannedIM1,
                    R.string.tCannedIM2,
                    R.string.tCannedIM3,
                    R.string.tCannedIM4,
                    R.string.tCannedIM5,
                    R.string.tCannedIM6,
                    R.string.tCannedIM7,
                    R.string.tCannedIM8,
                    R.string.tCannedIM9,
                    R.string.tCannedIM10,
            ).map { context!!.getString(it) }
                    .filter { it.isNotEmpty() }
        }
}
