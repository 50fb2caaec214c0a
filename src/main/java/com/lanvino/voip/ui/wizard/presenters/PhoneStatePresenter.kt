/*
 * Presenter for the phone state permission screen: the left button reads Decline rather than Skip.
 * One settings flag records that the permission request was presented, and the same flag is read
 * back later. Device registration goes to the onboarding module, and the debug flag comes from the
 * client config.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class PhoneStatePresenter : AbstractPermissionPresenter() {
    private val settings : ISettings<ESetting>
        get() = BriaGraph.settings

    /**
     * Resolved from BriaGraph on every access, as settings is.
     */
    private val onboardingCtrl : OnboardingModule
        get() = BriaGraph.onboardingModule

    override val tittle : String
        get() = getString(R.string.tPhonePermission)

    override val description : String
        get() = LocalString.getExtStr(context, R.string.tPhoneStateDescription)

    override val labelLeft : String
        get() = getString(R.string.tDecline)

    override val labelRight : String
        get() = getString(R.string.tShow)

    /**
     * Writes the same flag that permissionPresented reads, so after this call it returns true.
     */
    fun storeRequestPermission() {
        settings[ESetting.PhoneStateRequestPermission] = true
    }

    fun permissionPresented() : Boolean {
        return settings.getBool(ESetting.PhoneStateRequestPermission)
    }

    fun registerOnboardingDevice() {
        onboardingCtrl.registerDevice()
    }

    /**
     * Reads the client config on each access, so the value always tracks the current
     * configuration.
     */
    val isDebugMode : Boolean
        get() {
            val config = ClientConfig.get()
            return config.isDebugMode
        }

    fun activateBackdoor() {
        // Only sets the WizardBackdoor flag; this class never reads it or clears it.
        settings[ESetting.WizardBackdoor] = true
    }

    override fun getLogo() : Int {
        return R.drawable.ic_wizzard_phoneid
    }
}
