/*
 * Holds a conversation's local and remote address pair as a value type.
 */
package com.lanvino.common.controller.im.remotestorage.smssync

internal data class ConversationId(
        val localAddress: String,
        val remoteAddress: String
)
