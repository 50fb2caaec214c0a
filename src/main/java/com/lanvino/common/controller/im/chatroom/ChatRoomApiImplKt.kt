/*
 * Small extensions and mappings for chat rooms: user@domain strings from either an SDK account or
 * an app account, an invite link for a room, and config values for each anonymous mode.
 */
package com.lanvino.common.controller.im.chatroom

import android.net.Uri

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.settings.EAccountSetting
import com.counterpath.sdk.XmppAccount

internal val XmppAccount.username: String
    get() = this.settings.username

/**
 * For example, username "bob" gives "bob@" followed by the domain after
 * ImpsUtils.removePortFromDomain.
 */
internal val XmppAccount.userAtDomain: String
    get() = this.settings.username + '@' + ImpsUtils.removePortFromDomain(this.settings.domain)

internal val Account.userAtDomain: String
    get() = getStr(EAccountSetting.UserName) + '@' + ImpsUtils.removePortFromDomain(getStr(EAccountSetting.Domain))

/**
 * Uri.encode leaves '/' and ':' unescaped in the name, e.g. "Team A" becomes "Team%20A"; the
 * chatKey is inserted as is.
 */
fun ChatRoom.getChatRoomInviteLink(): String =
        "pcr://" + chatKey + "/join?roomName=" + Uri.encode(name, "/:")

/**
 * Both whens are exhaustive over the enum, so a new mode will not compile until it has a branch
 * here.
 */
internal fun getWhoisValue(mode: ChatRoomAnonymousMode) = when (mode) {
    ChatRoomAnonymousMode.NON_ANONYMOUS -> "anyone"
    ChatRoomAnonymousMode.SEMI_ANONYMOUS -> "moderators"
    ChatRoomAnonymousMode.FULL_ANONYMOUS -> "none"
}

internal fun getAnonymityValue(mode: ChatRoomAnonymousMode) = when (mode) {
    ChatRoomAnonymousMode.NON_ANONYMOUS -> "nonanonymous"
    ChatRoomAnonymousMode.SEMI_ANONYMOUS -> "semianonymous"
    ChatRoomAnonymousMode.FULL_ANONYMOUS -> "fullanonymous"
}

private const val MAX_HISTORY_FETCH_MESSAGES = 300
