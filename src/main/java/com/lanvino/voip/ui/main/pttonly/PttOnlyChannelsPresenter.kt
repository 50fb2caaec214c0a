/*
 * Presenter for the push-to-talk-only channels screen. It opens a channel's dialog behind a
 * RECORD_AUDIO permission check and answers the screen's mute queries. PttMute and
 * PttConversations are fetched from BriaGraph on every access rather than held in fields.
 */
package com.lanvino.voip.ui.main.pttonly

import android.Manifest

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionRequestCode.CONTACT_LIST_PTT_RECORD_AUDIO
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class PttOnlyChannelsPresenter : AbstractPresenter() {

    private val pttMute: PttMute
        get() = BriaGraph.pttMute
    private val pttConversations: PttConversations
        get() = BriaGraph.pttConversations

    fun openPttChannel(channel: PttChannel) {
        // The same openDialogForChannel action is passed as both outcome callbacks, so the dialog
        // opens on whichever path the permission helper takes. The request code and the microphone
        // text are handed to the helper.
        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.RECORD_AUDIO,
                { pttConversations.openDialogForChannel(channel) },
                { pttConversations.openDialogForChannel(channel) },
                CONTACT_LIST_PTT_RECORD_AUDIO,
                getString(R.string.tPermissionMicrophone))
    }

    fun isMuteAllowed(): Boolean {
        return pttMute.isAllowed()
    }

    fun isPttMuted(): Boolean {
        return pttMute.isMuted()
    }
}
