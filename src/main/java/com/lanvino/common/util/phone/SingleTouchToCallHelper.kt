/*
 * Combines global settings, per-account settings and the video controller into one yes-or-no
 * answer on single-touch calling for a given account.
 */
package com.lanvino.common.util.phone

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.video.VideoController

class SingleTouchToCallHelper(
    private val settings: ISettingsReader<ESetting>,
    private val videoCtrl: VideoController
) {
    fun shouldCallOnSingleTouch(account: Account): Boolean {
        val singleTouchToCallEnabled = settings.getBool(ESetting.SingleTouchtoCall)
        val isSmsEnabled = account.getBool(EAccountSetting.IsSMS) && settings.getBool(ESetting.Sms)
        val isCustomPrefixDialingEnabled = settings.getBool(ESetting.FeatureCustomPrefixCalling) &&
            settings.getBool(ESetting.CustomPrefixCallingEnabled)

        val isVideoBlockingSingleTouch = videoCtrl.isVideoEnabled(account) &&
            !account.getBool(EAccountSetting.AlwaysOfferVideo)

        // SMS, custom prefix dialing or blocking video can each veto the call even when the main
        // setting is on. For example, SMS on for the account but off globally does not veto it.
        return singleTouchToCallEnabled && !isSmsEnabled && !isCustomPrefixDialingEnabled && !isVideoBlockingSingleTouch
    }
}
