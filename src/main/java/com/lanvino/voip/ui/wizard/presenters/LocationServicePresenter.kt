/*
 * Presenter for the location services wizard screen: it supplies Skip/Show labels and a logo, and
 * stores the never-show choice.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class LocationServicePresenter : AbstractPermissionPresenter() {
    private val settings : ISettings<ESetting>
        get() = BriaGraph.settings

    override val tittle : String
        get() = getString(R.string.tLocationServices)

    override val description : String
        get() = LocalString.getExtStr(context, R.string.tLocationServicesDescription)

    override val labelLeft : String
        get() = getString(R.string.tSkip)

    override val labelRight : String
        get() = getString(R.string.tShow)

    fun storeNeverShowScreen(neverShowScreen : Boolean) {
        // Only true is written, so passing false keeps any flag already set.
        if(neverShowScreen)
            settings[ESetting.LocationServiceNeverShow] = true
    }

    override fun getLogo() : Int {
        return R.drawable.ic_wizzard_location
    }
}
