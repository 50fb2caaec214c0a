/*
 * Presenter for the microphone permission wizard screen: it supplies Skip/Show labels and a logo,
 * and stores the never-show choice in settings.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class MicrophonePermissionPresenter : AbstractPermissionPresenter() {
    private val settings : ISettings<ESetting>
        get() = BriaGraph.settings

    override val tittle : String
        get() = getString(R.string.tMicrophonePermission)

    override val description : String
        get() = LocalString.getExtStr(context, R.string.tMicrophonePermissionDesc)

    override val labelLeft : String
        get() = getString(R.string.tSkip)

    override val labelRight : String
        get() = getString(R.string.tShow)

    fun storeNeverShowScreen(value : Boolean) {
        // False writes nothing, so a never-show flag that is already set stays in place.
        if(value) {
            settings[ESetting.MicrophonePermissionNeverShow] = true
        }
    }

    override fun getLogo() : Int {
        return R.drawable.ic_wizzard_mic
    }
}
