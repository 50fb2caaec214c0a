/*
 * Builds SMS sync identifiers from a conversation's participants key, using the account part with
 * its '@' domain cut off and the tel prefix.
 */
package com.lanvino.common.controller.im.remotestorage.converters.sms

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/**
 * Gives null when no IM address can be read from the key; otherwise, account "123@x" and address
 * "456@y" give "tel:123:456".
 */
fun createSyncSmsConversationId(conversation: ImConversationData) =
    BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.participants)?.let { imAdr ->
        "$smsPrefix:${BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants).substringBefore('@')}:${imAdr.substringBefore('@')}"
    }

fun createSmsSyncAccount(conversation: ImConversationData) =
    "$smsPrefix:${BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants).substringBefore('@')}"

fun parseSmsAccountFromConversation(conversation: ImConversationData) =
    BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants).substringBefore('@')

private val smsPrefix = "tel"
