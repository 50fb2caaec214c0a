/*
 * Phone state presenter for the subscription flow: it gives the description text, the
 * permission-presented flag and device registration, with no button labels, logo or debug
 * handling.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class SubscriptionPhoneStatePresenter : AbstractPresenter() {
    private val settings : ISettings<ESetting>
        get() = BriaGraph.settings

    private val onboardingModule : OnboardingModule
        get() = BriaGraph.onboardingModule

    val description : String
        get() = LocalString.getExtStr(context, R.string.tPhoneStateDescription)

    fun storeRequestPermission() {
        // Uses the same PhoneStateRequestPermission flag as PhoneStatePresenter, so a request
        // recorded by either presenter is seen by both.
        settings[ESetting.PhoneStateRequestPermission] = true
    }

    fun permissionPresented() : Boolean {
        // Returns true once storeRequestPermission has run in either phone state presenter.
        return settings.getBool(ESetting.PhoneStateRequestPermission)
    }

    fun registerOnboardingDevice() {
        onboardingModule.registerDevice()
    }
}
