/*
 * Helpers that work out which side of a remote sync item belongs to the local account, and map the
 * numeric item type to an account type and a chat type. The item counts as created by the account
 * when its sender matches the account, so the same test sets the local and remote address, the
 * buddy key and the message status.
 */
package com.lanvino.common.controller.im.remotestorage.converters

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.SipAddressUtils
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem

/**
 * The item counts as the account's own when the sender equals the account text after the colon,
 * either as it is or with its domain removed by SipAddressUtils.
 */
fun isItemCreatedByAccount(item: RemoteSyncItem) =
    item.from == parseAccount(item) || item.from == SipAddressUtils.removeDomain(parseAccount(item))

/**
 * For example, "tel:123" gives "123"; with no colon, substringAfter returns the whole string.
 */
fun parseAccount(item: RemoteSyncItem) = item.account.substringAfter(':')

/**
 * An own item yields its sender as the local address, and any other item yields its recipient;
 * parseRemoteAdr picks the opposite field.
 */
fun parseLocalAdr(item: RemoteSyncItem): String =
    if (isItemCreatedByAccount(item)) {
        item.from
    } else {
        item.to
    }

fun parseRemoteAdr(item: RemoteSyncItem): String =
    if (isItemCreatedByAccount(item)) {
        item.to
    } else {
        item.from
    }

/**
 * Only item types 0 and 2 are accepted, and any other type throws.
 */
fun parseImItemType(item: RemoteSyncItem) = when (item.itemType) {
    0 -> EAccountType.Xmpp
    2 -> EAccountType.SmsApi
    else -> {
        throw IllegalStateException("$item is not im sync item")
    }
}

fun mapSyncTypeToChatType(item: RemoteSyncItem) = when (item.itemType) {
    0 -> ChatType.XMPP
    2 -> ChatType.SMS_API
    else -> {
        throw IllegalStateException("Unhandled case!")
    }
}

fun createBuddyKeyFromItem(item: RemoteSyncItem): String =
    BuddyKeyUtils.getNewBuddyKey(
        parseImItemType(item),
        parseLocalAdr(item),
        parseRemoteAdr(item)
    )

// Messages from the other side depend on the read flag, own messages get a fixed status
fun getImStatus(item: RemoteSyncItem) =
    if (!isItemCreatedByAccount(item)) {
        if (item.itemRead) {
            11
        } else {
            10
        }
    } else {
        2
    }
