/*
 * Presenter for the call heads wizard screen: it supplies Skip/Show labels and writes the use and
 * never-show choices into the settings store.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class CallHeadPresenter : AbstractPermissionPresenter() {
    /**
     * Resolved from BriaGraph on every access instead of being cached.
     */
    private val settings : ISettings<ESetting>
        get() = BriaGraph.settings

    override val tittle : String
        get() = getString(R.string.tCallHeadsTitle)

    /**
     * Loaded through LocalString.getExtStr with the context, not through plain getString like the
     * labels.
     */
    override val description : String
        get() = LocalString.getExtStr(context, R.string.tCallHeadDescription)

    override val labelLeft : String
        get() = getString(R.string.tSkip)

    override val labelRight : String
        get() = getString(R.string.tShow)

    fun setUseCallHeads(value : Boolean) {
        // Stores the exact value, so both true and false are written.
        settings[ESetting.UseCallHeads] = value
    }

    fun storeNeverShowScreen(neverShowScreen : Boolean) {
        // Only true is ever written, so passing false leaves any earlier never-show flag as it is.
        if(neverShowScreen)
            settings[ESetting.CallHeadNeverShow] = true
    }

    override fun getLogo() : Int {
        return R.drawable.ic_wizzard_callheads
    }
}
