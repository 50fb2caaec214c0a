/*
 * Presenter for the battery optimization wizard screen: it supplies Skip/Show labels and a logo,
 * and records when the user asks not to see the screen again.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class DozeModePresenter : AbstractPermissionPresenter() {
    private val settings : ISettings<ESetting>
        get() = BriaGraph.settings

    override val tittle : String
        get() = getString(R.string.tBatteryOptimizations)

    override val description : String
        get() = LocalString.getExtStr(context, R.string.tDozeModeDescription)

    override val labelLeft : String
        get() = getString(R.string.tSkip)

    override val labelRight : String
        get() = getString(R.string.tShow)

    fun storeNeverShowScreen(neverShowScreen : Boolean) {
        // Only true is written, so false never clears an earlier choice.
        if(neverShowScreen)
            settings[ESetting.DozeModeNeverShow] = true
    }

    override fun getLogo() : Int {
        return R.drawable.ic_wizzard_doze
    }
}
