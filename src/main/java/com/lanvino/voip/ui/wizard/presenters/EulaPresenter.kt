/*
 * Presenter for the license agreement screen: the description is the eula raw resource, and the
 * buttons read Decline and Accept. Acceptance and two display flags are kept in the settings
 * store.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

class EulaPresenter : AbstractPermissionPresenter() {
    private val settings : ISettings<ESetting>
        get() = BriaGraph.settings

    override val tittle : String
        get() = getString(R.string.tLicenseAgreement)

    override val description : String
        get() {
            // Trims every leading and trailing character with a code at or below space, which
            // covers control characters as well as blanks.
            return AndroidUtils.readRawResource(context, R.raw.eula).trim { it <= ' ' }
        }

    override val labelLeft : String
        get() = getString(R.string.tDecline)

    override val labelRight : String
        get() = getString(R.string.tAcceptWizzardButton)

    fun storeEula() {
        // Only ever sets acceptance to true; nothing here sets it back to false.
        settings[ESetting.EulaAccepted] = true
    }

    fun requiresWebViewForEula() : Boolean {
        // The next two methods only read flags from settings, so they show which EULA display was
        // configured.
        return settings.getBool(ESetting.EulaInWebView)
    }

    fun requiresHtmlEula() : Boolean {
        return settings.getBool(ESetting.HtmlEula)
    }

    override fun getLogo() : Int {
        return R.drawable.ic_wizzard_terms
    }
}
