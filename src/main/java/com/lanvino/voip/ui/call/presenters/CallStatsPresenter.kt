package com.lanvino.voip.ui.call.presenters

import android.text.format.DateUtils
import com.lanvino.common.controller.phone.CallQualityObservable
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

/**
 * The statistics of the active call that the call menu's "Call statistics" item shows: who, over
 * which account, how long since it was answered, whether its audio is encrypted and how the SDK
 * rates its quality. No rows while no call is active.
 */
class CallStatsPresenter : AbstractPresenter() {

    /** Label and value of each statistic, read anew on each call. */
    val rows: List<Pair<String, String>>
        get() {
            val call = BriaGraph.phoneCtrl.activeCall ?: return emptyList()
            val answered = call.callAnswerTimestamp
            return listOf(
                getString(R.string.tCallStatsParty) to call.remoteDisplayName.ifEmpty { call.remoteUser },
                getString(R.string.tAccount) to call.accountNickname,
                getString(R.string.tCallStatsDuration) to
                        if (answered > 0) DateUtils.formatElapsedTime((System.currentTimeMillis() - answered) / 1000) else "-",
                getString(R.string.tCallStatsEncryption) to
                        getString(if (call.isAudioEncrypted) R.string.tCallStatsEncrypted else R.string.tCallStatsNotEncrypted),
                getString(R.string.tCallStatsQuality) to
                        getString(CallQualityUiAssets.findAssets(CallQualityObservable.getCurrentValue()).label))
        }
}
