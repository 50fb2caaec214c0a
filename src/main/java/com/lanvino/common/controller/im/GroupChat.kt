/*
 * Decides whether group chat is usable and whether a chat room has the same members as a
 * participant set.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.im.ParticipantsSet

class GroupChat(private val settings: ISettingsReader<ESetting>) {

    /**
     * Recomputed on every read: the IMPS feature, IM presence, the group chat feature and its user
     * switch must all be on.
     */
    val isEnabled: Boolean
        get() =
            settings.getBool(ESetting.FeatureImps)
                    && settings.getBool(ESetting.ImPresence)
                    && settings.getBool(ESetting.FeatureGroupChat)
                    && settings.getBool(ESetting.GroupChatEnabled)

    /**
     * Compares the sets of keys left after removeSelf on both sides, so order and repeats make no
     * difference: members with keys a, b, a match participants b, a.
     */
    fun doParticipantsMatch(groupChat: ChatRoom, participantsSet: ParticipantsSet): Boolean {
        val groupChatKeys = groupChat.members.removeSelf().map { it.key }.toSet()
        val participantKeys = participantsSet.removeSelf().map { it.key }.toSet()
        return groupChatKeys == participantKeys
    }
}
