/*
 * Builds the star-code list the dialer may show by reading StarCodes entries from settings and
 * keeping only visible ones, with DTMF entries kept only while the given PhoneController has an
 * active call.
 */
package com.lanvino.voip.ui.main.dialer.starcodes

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.StarCodes

class StarCodesPresenter : AbstractPresenter() {
    companion object {
        const val RESULT_SELECTED_STAR_CODE = "RESULT_SELECTED_STAR_CODE"
        const val RESULT_SELECTED_IS_DTMF = "RESULT_SELECTED_IS_DTMF"

        /**
         * True only when the filtered list is non-null and non-empty, so with no active call a
         * list holding only DTMF codes counts as disabled.
         */
        @JvmStatic
        fun isStarCodesEnabled(controller: PhoneController): Boolean {
            val list = getStarCodes(controller)
            return !list.isNullOrEmpty()
        }

        /**
         * Returns null when the setting yields no list, and an empty list when no entry passes the
         * filter.
         */
        fun getStarCodes(controller: PhoneController): List<StarCodes>? {
            val listResult = mutableListOf<StarCodes>()

            // DTMF codes are only offered while a call is active
            (BriaGraph.settings.getList<StarCodes>(ESetting.StarCodes, StarCodes::class.java) ?: return null).forEach {
                if (it.visible) {
                    if (it.isDtmf) {
                        if (controller.activeCall != null) {
                            listResult.add(it)
                        }
                    } else listResult.add(it)
                }
            }

            return listResult
        }
    }
}
