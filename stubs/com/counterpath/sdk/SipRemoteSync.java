// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one connection to the remote sync server.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents;
import com.counterpath.sdk.pb.WebSocketSettings;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * connect() needs a ws:// or wss:// URL; items synced are stored per URL (an item with a client id
 * already stored replaces it), each change raises the revision, the sender gets the stored items
 * back and every other connection to the same store is notified.
 */
public class SipRemoteSync {
    private final int handle = SipPhone.nextHandle();
    private final SipRemoteSyncApi api;
    private WebSocketSettings webSocket = new WebSocketSettings();
    private Remotesync.ClientDeviceInfo device = new Remotesync.ClientDeviceInfo();
    private final List<String> accounts = new ArrayList<>();
    private int state = Remotesync.ConnectionState_Disconnected;
    private long nextRequest = 1;

    SipRemoteSync(SipRemoteSyncApi api) { this.api = api; }

    public int handle() { return handle; }

    public void configure(WebSocketSettings webSocket, Remotesync.ClientDeviceInfo device) {
        synchronized (SipRemoteSyncApi.STORES) { this.webSocket = webSocket; this.device = device; }
    }

    public long setAccounts(List<String> accountIds) {
        synchronized (SipRemoteSyncApi.STORES) {
            accounts.clear();
            accounts.addAll(accountIds);
            long id = nextRequest++;
            RemoteSyncEvents.SetAccountsEvent e = new RemoteSyncEvents.SetAccountsEvent(id);
            api.handlers.fire(h -> h.onSetAccounts(this, e));
            return id;
        }
    }

    public void connect() {
        synchronized (SipRemoteSyncApi.STORES) {
            if (state == Remotesync.ConnectionState_Connected) return;
            setState(Remotesync.ConnectionState_Connecting);
            if (!webSocket.hasValidUrl()) {
                setState(Remotesync.ConnectionState_Failed);
                RemoteSyncEvents.OnErrorEvent e = new RemoteSyncEvents.OnErrorEvent(0, "Bad sync server URL '" + webSocket.getWebSocketURL() + "'");
                api.handlers.fire(h -> h.onError(this, e));
                return;
            }
            store().connected.add(this);
            setState(Remotesync.ConnectionState_Connected);
            // The store keeps time by this device's clock, so server time minus client time is zero.
            RemoteSyncEvents.TimestampDeltaEvent d = new RemoteSyncEvents.TimestampDeltaEvent(0L);
            api.handlers.fire(h -> h.onTimestampDelta(this, d));
        }
    }

    public void disconnect() {
        synchronized (SipRemoteSyncApi.STORES) {
            if (state != Remotesync.ConnectionState_Connected) return;
            store().connected.remove(this);
            setState(Remotesync.ConnectionState_Disconnected);
        }
    }

    /** Stores the items; returns the request id the completion event carries (0 when not connected). */
    public long syncItems(List<Remotesync.RemoteSyncItem> items) {
        synchronized (SipRemoteSyncApi.STORES) {
            if (state != Remotesync.ConnectionState_Connected) return 0;
            SipRemoteSyncApi.Store store = store();
            List<Remotesync.RemoteSyncItem> stored = new ArrayList<>();
            for (Remotesync.RemoteSyncItem item : items) {
                long serverId = 0;
                for (int i = 0; i < store.items.size(); i++) {
                    if (!item.getClientID().isEmpty() && store.items.get(i).getClientID().equals(item.getClientID())) {
                        serverId = store.items.get(i).getServerID();
                        store.items.remove(i);
                        break;
                    }
                }
                Remotesync.RemoteSyncItem copy = new Remotesync.RemoteSyncItem(item, serverId != 0 ? serverId : SipRemoteSyncApi.nextServerId++);
                store.items.add(copy);
                stored.add(copy);
            }
            long revision = ++store.revision;
            long id = nextRequest++;
            RemoteSyncEvents.SyncItemsCompleteEvent done = new RemoteSyncEvents.SyncItemsCompleteEvent(id, revision, stored);
            api.handlers.fire(h -> h.onSyncItemsComplete(this, done));
            for (SipRemoteSync other : store.connected) {
                if (other == this) continue;
                RemoteSyncEvents.NotificationUpdateEvent n = new RemoteSyncEvents.NotificationUpdateEvent(revision, stored);
                other.api.handlers.fire(h -> h.onNotificationUpdate(other, n));
            }
            return id;
        }
    }

    /** Newest first; returns the request id (0 when not connected). */
    public long fetchRange(int offset, int count) {
        synchronized (SipRemoteSyncApi.STORES) {
            if (state != Remotesync.ConnectionState_Connected) return 0;
            List<Remotesync.RemoteSyncItem> sorted = new ArrayList<>(store().items);
            sorted.sort(Comparator.comparingLong(Remotesync.RemoteSyncItem::getClientTimestamp).reversed());
            int from = Math.min(Math.max(offset, 0), sorted.size());
            int to = Math.min(from + Math.max(count, 0), sorted.size());
            long id = nextRequest++;
            RemoteSyncEvents.FetchRangeCompleteEvent e = new RemoteSyncEvents.FetchRangeCompleteEvent(id, offset, count, sorted.subList(from, to));
            api.handlers.fire(h -> h.onFetchRangeComplete(this, e));
            return id;
        }
    }

    /**
     * Sets the read and deleted flags (and the history state, when not negative) of the stored
     * item with this server id; returns the request id (0 when not connected). An id the store
     * does not hold is answered with an error.
     */
    public long updateItem(long serverId, boolean read, boolean deleted, int historyState) {
        synchronized (SipRemoteSyncApi.STORES) {
            if (state != Remotesync.ConnectionState_Connected) return 0;
            long id = nextRequest++;
            Remotesync.RemoteSyncItem item = find(serverId);
            if (item == null) {
                RemoteSyncEvents.OnErrorEvent e = new RemoteSyncEvents.OnErrorEvent(id, "No item with server id " + serverId);
                api.handlers.fire(h -> h.onError(this, e));
                return id;
            }
            item.setItemRead(read);
            item.setItemDeleted(deleted);
            if (historyState >= 0) item.setState(historyState);
            long revision = ++store().revision;
            Remotesync.RemoteSyncItemUpdate delta = new Remotesync.RemoteSyncItemUpdate(serverId, item.getClientID(), read, deleted);
            RemoteSyncEvents.UpdateItemCompleteEvent done = new RemoteSyncEvents.UpdateItemCompleteEvent(id, revision, delta);
            api.handlers.fire(h -> h.onUpdateItemComplete(this, done));
            notifyOthers(revision, java.util.Collections.singletonList(delta));
            return id;
        }
    }

    /** Sets the read and deleted flags of every stored item among serverIds; returns the request id (0 when not connected). */
    public long updateItems(List<Long> serverIds, boolean read, boolean deleted) {
        synchronized (SipRemoteSyncApi.STORES) {
            if (state != Remotesync.ConnectionState_Connected) return 0;
            long id = nextRequest++;
            List<Remotesync.RemoteSyncItemUpdate> deltas = new ArrayList<>();
            List<Long> updated = new ArrayList<>();
            for (long serverId : serverIds) {
                Remotesync.RemoteSyncItem item = find(serverId);
                if (item == null) continue;
                item.setItemRead(read);
                item.setItemDeleted(deleted);
                updated.add(serverId);
                deltas.add(new Remotesync.RemoteSyncItemUpdate(serverId, item.getClientID(), read, deleted));
            }
            long revision = ++store().revision;
            RemoteSyncEvents.UpdateItemsCompleteEvent done = new RemoteSyncEvents.UpdateItemsCompleteEvent(id, revision, read, deleted, updated);
            api.handlers.fire(h -> h.onUpdateItemsComplete(this, done));
            notifyOthers(revision, deltas);
            return id;
        }
    }

    private Remotesync.RemoteSyncItem find(long serverId) {
        for (Remotesync.RemoteSyncItem item : store().items) if (item.getServerID() == serverId) return item;
        return null;
    }

    private void notifyOthers(long revision, List<Remotesync.RemoteSyncItemUpdate> deltas) {
        if (deltas.isEmpty()) return;
        for (SipRemoteSync other : store().connected) {
            if (other == this) continue;
            RemoteSyncEvents.ItemsUpdatedEvent n = new RemoteSyncEvents.ItemsUpdatedEvent(revision, deltas);
            other.api.handlers.fire(h -> h.onItemsUpdated(other, n));
        }
    }

    private SipRemoteSyncApi.Store store() {
        // The store is an in-memory map in this process, keyed by the trimmed URL, so no network
        // connection is ever made and connections with the same URL share items and revisions; the
        // real SDK instead talks to a sync server at that WebSocket URL.
        return SipRemoteSyncApi.STORES.computeIfAbsent(webSocket.getWebSocketURL().trim(), k -> new SipRemoteSyncApi.Store());
    }

    private void setState(int newState) {
        if (state == newState) return;
        RemoteSyncEvents.ConnectionStateEvent e = new RemoteSyncEvents.ConnectionStateEvent(state, newState);
        state = newState;
        api.handlers.fire(h -> h.onConnectionState(this, e));
    }
}
