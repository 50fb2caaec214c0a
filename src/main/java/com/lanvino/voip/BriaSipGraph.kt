package com.lanvino.voip

import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.accounts.AccountIcons
import com.lanvino.voip.ui.main.im.PresenceChangePresenter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter

/**
 * The objects of the app's screens that are built from the common graph ([BriaGraph]).
 */
object BriaSipGraph {

    val accountIcons: AccountIcons by lazy { AccountIcons() }

    val imStatusChangePresenterEditabilityDecider: PresenceChangePresenter.EditabilityDecider by lazy {
        PresenceChangePresenter.EditabilityDecider(BriaGraph.settings, BriaGraph.accounts)
    }

    /**
     * A new mention suggestions adapter for a conversation screen, marking chosen mentions with
     * [spanForeColor]; the screen closes it when done.
     */
    fun chatRoomMentionsAdapter(spanForeColor: Int): ChatRoomMentionsAdapter =
        ChatRoomMentionsAdapter(
            BriaGraph.application,
            BriaGraph.settings,
            BriaGraph.xmppBuddies,
            BriaGraph.getCHAT_REPO(),
            BriaGraph.getChatRoomApi(),
            spanForeColor
        )
}
