/*
 * Keeps an in-memory list of XMPP chats, each wrapped in an XmppChatInfo with its remote address,
 * XMPP account and user-at-domain id. Chats can be found by chat object, by account and buddy, or
 * by conversation id, and the first match wins.
 */
package com.lanvino.common.controller.im.xmpp

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppChat

import java.util.concurrent.CopyOnWriteArrayList

internal class XmppChatCache {

    /**
     * Copy-on-write list, so lookups iterate a snapshot while other calls add or remove entries.
     */
    private val mXmppChatInfos = CopyOnWriteArrayList<XmppChatInfo>()

    fun addXmppChat(xmppAccount: XmppAccount, remoteAddress: String, xmppChat: XmppChat, account: Account) {
        // Duplicates are detected by chat object only.
        if (!isContaining(xmppChat)) {
            mXmppChatInfos.add(XmppChatInfo(xmppChat, remoteAddress, xmppAccount, account.getUserAtDomain()))
        }
    }

    fun isContaining(chat: XmppChat): Boolean {
        return mXmppChatInfos.any { it.xmppChat == chat }
    }

    fun getXmppChat(account: XmppAccount, buddy: String): XmppChat? {
        return mXmppChatInfos.firstOrNull { it.xmppAccount == account && it.buddy == buddy}?.xmppChat
    }

    fun updateConversationId(remoteAddress: String, accountId: String, conversationId: Long) {
        // Matches on buddy and the user-at-domain string stored when the chat was added, not on
        // the XmppAccount; only the first match is updated.
        mXmppChatInfos.firstOrNull { it.buddy == remoteAddress && it.accountId == accountId }?.apply {
            this.conversationId = conversationId
        }
    }

    fun isContaining(account: XmppAccount, buddy: String): Boolean {
        return mXmppChatInfos.any { it.xmppAccount == account && it.buddy == buddy }
    }

    fun remove(xmppChat: XmppChat): Boolean {
        return mXmppChatInfos.firstOrNull { it.xmppChat == xmppChat }?.let {
            mXmppChatInfos.remove(it)
            return true
        } ?: return false
    }

    fun removeByConversationId(conversationId: Long): Boolean {
        return getInfo(conversationId)?.let {
            // Unlike remove(xmppChat), this also ends the chat before dropping its entry.
            it.xmppChat?.end()
            mXmppChatInfos.remove(it)
            return true
        } ?: return false
    }

    fun clear() = mXmppChatInfos.clear()

    /**
     * Returns INVALID_CONVERSATION_ID (-1) when the chat is not cached or has no id yet.
     */
    fun getConversationId(xmppChat :XmppChat):Long = mXmppChatInfos.firstOrNull { it.xmppChat == xmppChat }?.conversationId ?: XmppChatInfo.INVALID_CONVERSATION_ID

    fun getXmppChat(conversationId: Long):XmppChat? = mXmppChatInfos.firstOrNull { it.conversationId == conversationId }?.xmppChat

    fun getInfo(conversationId: Long):XmppChatInfo? = mXmppChatInfos.firstOrNull { it.conversationId == conversationId }

    fun getXmppChatInfo(xmppChat: XmppChat) = mXmppChatInfos.firstOrNull { it.xmppChat == xmppChat }

    fun clear(xmppAccount: XmppAccount) {
        // Builds a filtered copy first, then removes every entry belonging to that account.
        mXmppChatInfos.removeAll(mXmppChatInfos.filter { it.xmppAccount == xmppAccount })
    }
}
