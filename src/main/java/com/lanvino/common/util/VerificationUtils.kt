package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph

/**
 * Checks made before a call is offered from a list: when one fails the caller tells the user that
 * no account is active.
 */
object VerificationUtils {

    /** VoIP calls are allowed and an active SIP account can place them. */
    @JvmStatic
    fun checkAudioCall(): Boolean =
        BriaGraph.settings.getBool(ESetting.AllowVoipCalls) && callingAccount() != null

    /** An audio call can be made, video is on, and the calling account may send video. */
    @JvmStatic
    fun checkVideoCall(): Boolean {
        if (!checkAudioCall()) {
            return false
        }
        val settings = BriaGraph.settings
        if (!settings.getBool(ESetting.FeatureVideo) || !settings.getBool(ESetting.VideoEnabled)) {
            return false
        }
        return BriaGraph.videoController.isVideoEnabled(callingAccount())
    }

    /** The primary account when it is an active SIP account, else the first active SIP account. */
    private fun callingAccount(): Account? {
        val accounts = BriaGraph.accounts
        val primary = accounts.getPrimaryAccount()
        if (primary != null && AccountsFilter.ACTIVE_SIP.pass(primary)) {
            return primary
        }
        return accounts.getAccount(AccountsFilter.ACTIVE_SIP)
    }
}
