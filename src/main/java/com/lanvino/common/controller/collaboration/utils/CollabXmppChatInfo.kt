package com.lanvino.common.controller.collaboration.utils

import android.os.Bundle

/**
 * How to reach a conference's chat room: the XMPP server ([domain], [proxy], [port]), the room
 * ([chatRoomJid]) and the credentials the conference service handed out.
 */
class CollabXmppChatInfo(
        val domain: String,
        val proxy: String,
        val port: Int,
        val chatRoomJid: String,
        val username: String,
        val password: String
) {
    /** The info as extras for the conversation screen (under the field names). */
    fun toBundle(): Bundle = Bundle().apply {
        putString(KEY_DOMAIN, domain)
        putString(KEY_PROXY, proxy)
        putInt(KEY_PORT, port)
        putString(KEY_CHAT_ROOM_JID, chatRoomJid)
        putString(KEY_USERNAME, username)
        putString(KEY_PASSWORD, password)
    }

    /** Leaves the password out, so the info can be logged. */
    override fun toString(): String = "CollabXmppChatInfo(room=$chatRoomJid, user=$username, server=$domain:$port, proxy=$proxy)"

    companion object {
        const val KEY_DOMAIN = "collab_domain"
        const val KEY_PROXY = "collab_proxy"
        const val KEY_PORT = "collab_port"
        const val KEY_CHAT_ROOM_JID = "collab_chat_room_jid"
        const val KEY_USERNAME = "collab_username"
        const val KEY_PASSWORD = "collab_password"
    }
}
