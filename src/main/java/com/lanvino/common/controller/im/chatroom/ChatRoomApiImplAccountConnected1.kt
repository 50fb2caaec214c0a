package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount

import java.util.concurrent.ExecutorService

/**
 * Runs when an account connects. It resets that account's state before registering a new room sync
 * for it.
 */
internal class ChatRoomApiImplAccountConnected1(private val chatRoomApi: ChatRoomApiImpl,
                                                private val xmppAccount: XmppAccount) : Runnable {
    override fun run() {
        //drop any state left over from a previous connection of this account
        chatRoomApi.accountDisconnected(xmppAccount)
        //clear the cache for this account
        chatRoomApi.clearCacheForAccount(xmppAccount)

        Log.d(TAG, "accountConnected " + getUserAtDomain(xmppAccount))
        chatRoomApi.activeAccounts.add(xmppAccount)

        //clean up existing sync if any
        if (chatRoomApi.joinedRoomSyncApis.containsKey(xmppAccount)) {
            chatRoomApi.joinedRoomSyncApis.remove(xmppAccount)
        }

        //create JoinedRoomSyncApi object and start sync immediately
        val joinedRoomSyncApi = JoinedRoomSyncApiImpl(xmppAccount, chatRoomApi.imExecutorService as ExecutorService, chatRoomApi.chatRepo)
        // Registered before the fetch starts, so the error handler can find this sync by account
        // while rejoins are in progress.
        chatRoomApi.joinedRoomSyncApis.put(xmppAccount, joinedRoomSyncApi)
        //subscribe to joined room list updates
        chatRoomApi.syncDisposables.put(xmppAccount, joinedRoomSyncApi.joinRoomsListChangedObservable().subscribe({
            Log.d(TAG, "joinRoomsListChangedObservable: set of joinRooms returned by fetchAndUpdate $it")
            //rejoin rooms process and remove them from joinedRoomsToSync
            it.forEach { chatRoomApi.rejoinRoomByJid(it.jid) }
        }, {}))

        // Called only after the subscription is in place, so the first fetched room list reaches
        // the rejoin callback.
        joinedRoomSyncApi.fetchAndUpdate()
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
