package com.lanvino.voip.ui.main.misc

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.ui.call.helpers.ECallScreenList

/**
 * Shows the brand's variant of a screen in its place, decided by the settings at each call:
 * * Genband builds ([ESetting.FeatureGenband]) have their own dialer, conversation, call log,
 *   contact display and edit screens, and call screens;
 * * with BroadWorks fully enabled the call log and the contact display and edit screens are the
 *   BroadWorks ones;
 * * a build that registers only over Wi-Fi ([ESetting.FeatureWifiOnlyRegistration]) has a dialer
 *   that warns when Wi-Fi is missing.
 * Any other screen is shown as it is.
 */
class ScreenBrandingImpl(private val context: Context, private val settings: Settings) : IScreenBranding {

    override fun brand(screen: IScreenEnum): IScreenEnum {
        val genband = settings.getBool(ESetting.FeatureGenband)
        return when (screen) {
            is EScreenList -> brandMain(screen, genband) ?: screen
            is ECallScreenList -> if (genband) brandCall(screen) else screen
            else -> screen
        }
    }

    private fun brandMain(screen: EScreenList, genband: Boolean): IScreenEnum? = when (screen) {
        EScreenList.DIALER -> when {
            genband -> EBrandedScreenList.GENBAND_DIALER
            settings.getBool(ESetting.FeatureWifiOnlyRegistration) -> EBrandedScreenList.LUCKY_MOBILE_DIALER
            else -> null
        }
        EScreenList.CONVERSATION -> if (genband) EBrandedScreenList.GENBAND_CONVERSATION else null
        EScreenList.CALL_LOG_LIST -> when {
            genband -> EBrandedScreenList.GENBAND_CALL_LOG_LIST
            isBroadWorks() -> EBrandedScreenList.BROADWORKS_CALL_LOG_LIST
            else -> null
        }
        EScreenList.CONTACT_DISPLAY -> when {
            genband -> EBrandedScreenList.GENBAND_CONTACT_DISPLAY
            isBroadWorks() -> EBrandedScreenList.BROADWORKS_CONTACT_DISPLAY
            else -> null
        }
        EScreenList.CONTACT_EDIT -> when {
            genband -> EBrandedScreenList.GENBAND_CONTACT_EDIT
            isBroadWorks() -> EBrandedScreenList.BROADWORKS_CONTACT_EDIT
            else -> null
        }
        else -> null
    }

    private fun brandCall(screen: ECallScreenList): IScreenEnum = when (screen) {
        ECallScreenList.CALL -> ECallScreenList.GENBAND_CALL
        ECallScreenList.CALL_COORDINATOR_PHONE -> ECallScreenList.GENBAND_CALL_COORDINATOR_PHONE
        ECallScreenList.CALL_COORDINATOR_TABLET -> ECallScreenList.GENBAND_CALL_COORDINATOR_TABLET
        else -> screen
    }

    private fun isBroadWorks(): Boolean = BriaGraph.broadWorksModule.isBroadworksFullEnabled
}
