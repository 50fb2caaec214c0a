/*
 * Keeps unsent message drafts in memory, keyed by conversation id. Chat rooms and other
 * conversations have separate maps so that equal ids from the two kinds cannot overwrite each
 * other. Conversations not yet created are neither stored nor retrieved.
 */
package com.lanvino.common.controller.im

import android.text.Editable

import com.lanvino.common.uireusable.datatypes.ExtendedConversationData

class DraftInstantMessages {
    private val im = mutableMapOf<Long, Editable?>()
    private val chatRoom = mutableMapOf<Long, Editable?>()

    fun store(conversationData: ExtendedConversationData, draftMessage: Editable?) {
        if (conversationData.isCreated) {
            if (conversationData.isChatRoom) {
                chatRoom[conversationData.id] = draftMessage
            } else {
                im[conversationData.id] = draftMessage
            }
        }
    }

    /**
     * Returns null both for an uncreated conversation and for one with no stored draft.
     */
    fun retrieve(conversationData: ExtendedConversationData): Editable? {
        return if (conversationData.isCreated) {
            if (conversationData.isChatRoom) {
                chatRoom[conversationData.id]
            } else {
                im[conversationData.id]
            }
        } else {
            null
        }
    }
}
