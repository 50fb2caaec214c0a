// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: remote sync callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents;

public interface SipRemoteSyncHandler {
    void onSyncItemsComplete(SipRemoteSync sync, RemoteSyncEvents.SyncItemsCompleteEvent event);
    void onConnectionState(SipRemoteSync sync, RemoteSyncEvents.ConnectionStateEvent event);
    void onSetAccounts(SipRemoteSync sync, RemoteSyncEvents.SetAccountsEvent event);
    void onUpdateItemsComplete(SipRemoteSync sync, RemoteSyncEvents.UpdateItemsCompleteEvent event);
    void onNotificationUpdate(SipRemoteSync sync, RemoteSyncEvents.NotificationUpdateEvent event);
    void onUpdateItemComplete(SipRemoteSync sync, RemoteSyncEvents.UpdateItemCompleteEvent event);
    void onError(SipRemoteSync sync, RemoteSyncEvents.OnErrorEvent event);
    void onTimestampDelta(SipRemoteSync sync, RemoteSyncEvents.TimestampDeltaEvent event);
    void onFetchRangeComplete(SipRemoteSync sync, RemoteSyncEvents.FetchRangeCompleteEvent event);
    void onItemsUpdated(SipRemoteSync sync, RemoteSyncEvents.ItemsUpdatedEvent event);
    void onConversationUpdated(SipRemoteSync sync, RemoteSyncEvents.ConversationUpdatedEvent event);
    void onFetchConversationComplete(SipRemoteSync sync, RemoteSyncEvents.FetchConversationsCompleteEvent event);
    void onMessageCount(SipRemoteSync sync, RemoteSyncEvents.MessageCountEvent event);
}
