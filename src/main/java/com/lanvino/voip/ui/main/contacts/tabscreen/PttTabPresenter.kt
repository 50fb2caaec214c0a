/*
 * Presenter for the push-to-talk tab, which opens a channel's conversation dialog behind a
 * microphone permission check. Its services are read from BriaGraph on every access.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionRequestCode.CONTACT_LIST_PTT_RECORD_AUDIO
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

class PttTabPresenter : AbstractPresenter() {

    /**
     * The value is not cached, so each read goes back to BriaGraph.
     */
    private val pushToTalk: PushToTalk
        get() = BriaGraph.pushToTalk

    private val pttConversations: PttConversations
        get() = BriaGraph.pttConversations

    fun openPttChannel(channel: PttChannel) {
        // Both callbacks passed here open the channel's dialog. The call gives the RECORD_AUDIO
        // permission, the request code and the microphone rationale string.
        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.RECORD_AUDIO,
                { pttConversations.openDialogForChannel(channel) },
                { pttConversations.openDialogForChannel(channel) },
                CONTACT_LIST_PTT_RECORD_AUDIO,
                getString(R.string.tPermissionMicrophone))
    }

    enum class Events : IPresenterEventTypeEnum
}
