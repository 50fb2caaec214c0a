package com.lanvino.common.controller.remotesync

import com.lanvino.common.util.Log
import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import com.counterpath.sdk.pb.WebSocketSettings

/**
 * One connection to the remote sync server for one feature: configure it, connect, send requests;
 * the SDK's answers for this connection (and only this one: several share the SDK API) go to
 * [handler].
 */
class RemoteSyncConnection<H : SyncHandler>(private val api: SipRemoteSyncApi, val handler: H) {

    data class Settings(val webSocSettings: WebSocketSettings,
                        val deviceInfo: Remotesync.ClientDeviceInfo,
                        val password: String,
                        val syncAccounts: List<SyncAccount>)

    private var sync: SipRemoteSync? = null

    /** The accounts synced, as last configured. */
    var accounts: List<SyncAccount> = emptyList()
        private set

    val historyBitsHelper = HistoryBitsHelper()

    /** Passes to [handler] what the SDK reports about this connection. */
    private val forwarder = object : SipRemoteSyncHandler {
        private fun mine(s: SipRemoteSync) = s === sync
        override fun onSyncItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.SyncItemsCompleteEvent) { if (mine(sync)) handler.onSyncItemsComplete(sync, event) }
        override fun onConnectionState(sync: SipRemoteSync, event: RemoteSyncEvents.ConnectionStateEvent) { if (mine(sync)) handler.onConnectionState(sync, event) }
        override fun onSetAccounts(sync: SipRemoteSync, event: RemoteSyncEvents.SetAccountsEvent) { if (mine(sync)) handler.onSetAccounts(sync, event) }
        override fun onUpdateItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemsCompleteEvent) { if (mine(sync)) handler.onUpdateItemsComplete(sync, event) }
        override fun onNotificationUpdate(sync: SipRemoteSync, event: RemoteSyncEvents.NotificationUpdateEvent) { if (mine(sync)) handler.onNotificationUpdate(sync, event) }
        override fun onUpdateItemComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemCompleteEvent) { if (mine(sync)) handler.onUpdateItemComplete(sync, event) }
        override fun onError(sync: SipRemoteSync, event: RemoteSyncEvents.OnErrorEvent) { if (mine(sync)) handler.onError(sync, event) }
        override fun onTimestampDelta(sync: SipRemoteSync, event: RemoteSyncEvents.TimestampDeltaEvent) { if (mine(sync)) handler.onTimestampDelta(sync, event) }
        override fun onFetchRangeComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchRangeCompleteEvent) { if (mine(sync)) handler.onFetchRangeComplete(sync, event) }
        override fun onItemsUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ItemsUpdatedEvent) { if (mine(sync)) handler.onItemsUpdated(sync, event) }
        override fun onConversationUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ConversationUpdatedEvent) { if (mine(sync)) handler.onConversationUpdated(sync, event) }
        override fun onFetchConversationComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchConversationsCompleteEvent) { if (mine(sync)) handler.onFetchConversationComplete(sync, event) }
        override fun onMessageCount(sync: SipRemoteSync, event: RemoteSyncEvents.MessageCountEvent) { if (mine(sync)) handler.onMessageCount(sync, event) }
    }

    /**
     * Sets the server, the device and the accounts to sync. The first call makes the SDK
     * connection; later calls change it (they take effect on the next connect).
     */
    @Synchronized
    fun configure(settings: Settings) {
        val current = sync ?: api.create().also {
            sync = it
            api.addHandler(forwarder)
        }
        if (settings.password.isEmpty()) Log.w(TAG, "No password for ${settings.webSocSettings.webSocketURL}")
        current.configure(settings.webSocSettings, settings.deviceInfo)
        accounts = settings.syncAccounts.toList()
        current.setAccounts(accounts.map { it.account })
    }

    /** Connects; does nothing before [configure]. */
    @Synchronized
    fun connect() {
        val current = sync ?: return Log.w(TAG, "connect before configure")
        current.connect()
    }

    @Synchronized
    fun disconnect() {
        sync?.disconnect()
    }

    /** Sends [request]; the request id its answer carries, 0 when not configured or not connected. */
    @Synchronized
    fun send(request: RemoteSyncRequest): Long {
        val current = sync ?: return 0L.also { Log.w(TAG, "send before configure: $request") }
        return request.sendOn(current)
    }

    /** Disconnects and stops passing events on; the connection cannot be used again. */
    @Synchronized
    fun dispose() {
        sync?.disconnect()
        sync = null
        api.removeHandler(forwarder)
    }

    companion object {
        private const val TAG = "RemoteSyncConnection"
    }
}
