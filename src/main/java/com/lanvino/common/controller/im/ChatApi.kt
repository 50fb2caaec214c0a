package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.ParticipantsSet

/**
 * The account type comes from the conversation type, so the same accountId can resolve to
 * different accounts.
 */
fun ImConversationData.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(
        AccountsFilter.ALL_USER_AT_DOMAIN(
            accountId,
            ImpsUtils.getAccountTypeFromConversationType(type)
        )
    )
}

/**
 * Chat rooms are always looked up as Xmpp accounts.
 */
fun ChatRoom.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(
        AccountsFilter.ALL_USER_AT_DOMAIN(
            accountId,
            EAccountType.Xmpp
        )
    )
}

fun ParticipantsSet.getAccount(accCtrl: IAccounts): Account? {
    // Only the first participant decides the account and its type; the others are not checked.
    val someone = this.first()
    return if (someone != null) {
        accCtrl.getAccount(
            AccountsFilter.ALL_USER_AT_DOMAIN(
                someone.account,
                BuddyKeyUtils.getAccountTypeFromBuddyKey(someone.key)
            )
        )
    } else {
        null
    }
}
