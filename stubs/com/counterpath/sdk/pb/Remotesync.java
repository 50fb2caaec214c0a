// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: remote sync items and events.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Remotesync {
    private Remotesync() {}

    public static final int ConnectionState_Disconnected = 0;
    public static final int ConnectionState_Connecting = 1;
    public static final int ConnectionState_Connected = 2;
    public static final int ConnectionState_Failed = 3;

    public static class RemoteSyncItem {
        private String account = "", uniqueID = "", conversationID = "", from = "", to = "", content = "",
                contentType = "", clientID = "";
        private int itemType, state, source;
        private long clientTimestamp, serverID;
        private boolean itemDeleted, itemRead;
        public RemoteSyncItem() {}
        /** A copy carrying the id the server gave it. */
        public RemoteSyncItem(RemoteSyncItem o, long serverID) {
            account = o.account; uniqueID = o.uniqueID; conversationID = o.conversationID; from = o.from; to = o.to;
            content = o.content; contentType = o.contentType; clientID = o.clientID; itemType = o.itemType;
            state = o.state; source = o.source; clientTimestamp = o.clientTimestamp; itemDeleted = o.itemDeleted;
            itemRead = o.itemRead; this.serverID = serverID;
        }
        public String getAccount() { return account; }
        public void setAccount(String v) { account = v == null ? "" : v; }
        public String getUniqueID() { return uniqueID; }
        public void setUniqueID(String v) { uniqueID = v == null ? "" : v; }
        public String getConversationID() { return conversationID; }
        public void setConversationID(String v) { conversationID = v == null ? "" : v; }
        public String getFrom() { return from; }
        public void setFrom(String v) { from = v == null ? "" : v; }
        public String getTo() { return to; }
        public void setTo(String v) { to = v == null ? "" : v; }
        public String getContent() { return content; }
        public void setContent(String v) { content = v == null ? "" : v; }
        public String getContentType() { return contentType; }
        public void setContentType(String v) { contentType = v == null ? "" : v; }
        public String getClientID() { return clientID; }
        public void setClientID(String v) { clientID = v == null ? "" : v; }
        public int getItemType() { return itemType; }
        public void setItemType(int v) { itemType = v; }
        public int getState() { return state; }
        public void setState(int v) { state = v; }
        public int getSource() { return source; }
        public void setSource(int v) { source = v; }
        public long getClientTimestamp() { return clientTimestamp; }
        public void setClientTimestamp(long v) { clientTimestamp = v; }
        public boolean getItemDeleted() { return itemDeleted; }
        public void setItemDeleted(boolean v) { itemDeleted = v; }
        public boolean getItemRead() { return itemRead; }
        public void setItemRead(boolean v) { itemRead = v; }
        public long getServerID() { return serverID; }
    }

    /** What changed in one item on the server. */
    public static class RemoteSyncItemUpdate {
        private final long serverID;
        private final String clientID;
        private final boolean itemRead, itemDeleted;
        public RemoteSyncItemUpdate(long serverID, String clientID, boolean itemRead, boolean itemDeleted) {
            this.serverID = serverID; this.clientID = clientID; this.itemRead = itemRead; this.itemDeleted = itemDeleted;
        }
        public long getServerID() { return serverID; }
        public String getClientID() { return clientID; }
        public boolean getItemRead() { return itemRead; }
        public boolean getItemDeleted() { return itemDeleted; }
    }

    public static class ClientDeviceInfo {
        private String clientDeviceHash = "", clientDeviceName = "", clientDevicePlatform = "";
        public String getClientDeviceHash() { return clientDeviceHash; }
        public void setClientDeviceHash(String v) { clientDeviceHash = v == null ? "" : v; }
        public String getClientDeviceName() { return clientDeviceName; }
        public void setClientDeviceName(String v) { clientDeviceName = v == null ? "" : v; }
        public String getClientDevicePlatform() { return clientDevicePlatform; }
        public void setClientDevicePlatform(String v) { clientDevicePlatform = v == null ? "" : v; }
    }

    public static final class RemoteSyncEvents {
        private RemoteSyncEvents() {}

        public static class SyncItemsCompleteEvent {
            private final long requestID, revision;
            private final List<RemoteSyncItem> items;
            public SyncItemsCompleteEvent(long requestID, long revision, List<RemoteSyncItem> items) {
                this.requestID = requestID; this.revision = revision; this.items = Collections.unmodifiableList(new ArrayList<>(items));
            }
            public long getRequestID() { return requestID; }
            public long getRevision() { return revision; }
            public List<RemoteSyncItem> getItemsList() { return items; }
        }

        public static class UpdateItemCompleteEvent {
            private final long requestID, revision;
            private final RemoteSyncItemUpdate delta;
            public UpdateItemCompleteEvent(long requestID, long revision, RemoteSyncItemUpdate delta) { this.requestID = requestID; this.revision = revision; this.delta = delta; }
            public long getRequestID() { return requestID; }
            public long getRevision() { return revision; }
            public RemoteSyncItemUpdate getDelta() { return delta; }
        }

        public static class NotificationUpdateEvent {
            private final long revision;
            private final List<RemoteSyncItem> items;
            public NotificationUpdateEvent(long revision, List<RemoteSyncItem> items) { this.revision = revision; this.items = Collections.unmodifiableList(new ArrayList<>(items)); }
            public long getRevision() { return revision; }
            public List<RemoteSyncItem> getItemsList() { return items; }
        }

        public static class TimestampDeltaEvent {
            private final long timestampDelta;
            public TimestampDeltaEvent(long delta) { timestampDelta = delta; }
            public long getTimestampDelta() { return timestampDelta; }
        }

        public static class FetchRangeCompleteEvent {
            private final long requestID;
            private final int requestOffset, requestCount;
            private final List<RemoteSyncItem> items;
            public FetchRangeCompleteEvent(long requestID, int offset, int count, List<RemoteSyncItem> items) {
                this.requestID = requestID; requestOffset = offset; requestCount = count; this.items = Collections.unmodifiableList(new ArrayList<>(items));
            }
            public long getRequestID() { return requestID; }
            public int getRequestOffset() { return requestOffset; }
            public int getRequestCount() { return requestCount; }
            public List<RemoteSyncItem> getItemsList() { return items; }
        }

        public static class ConnectionStateEvent {
            private final int previousState, currentState;
            public ConnectionStateEvent(int previousState, int currentState) { this.previousState = previousState; this.currentState = currentState; }
            public int getPreviousState() { return previousState; }
            public int getCurrentState() { return currentState; }
        }

        public static class SetAccountsEvent {
            private final long requestID;
            public SetAccountsEvent(long requestID) { this.requestID = requestID; }
            public long getRequestID() { return requestID; }
        }

        public static class UpdateItemsCompleteEvent {
            private final long requestID, revision;
            private final boolean isRead, isDeleted;
            private final List<Long> serverIDs;
            public UpdateItemsCompleteEvent(long requestID, long revision, boolean isRead, boolean isDeleted, List<Long> serverIDs) {
                this.requestID = requestID; this.revision = revision; this.isRead = isRead; this.isDeleted = isDeleted;
                this.serverIDs = Collections.unmodifiableList(new ArrayList<>(serverIDs));
            }
            public long getRequestID() { return requestID; }
            public long getRevision() { return revision; }
            /** The read and deleted flags the request set on the items. */
            public boolean getIsRead() { return isRead; }
            public boolean getIsDeleted() { return isDeleted; }
            public List<Long> getServerIDsList() { return serverIDs; }
        }

        public static class OnErrorEvent {
            private final long requestID;
            private final String errorMessage;
            public OnErrorEvent(long requestID, String message) { this.requestID = requestID; errorMessage = message; }
            public long getRequestID() { return requestID; }
            public String getErrorMessage() { return errorMessage; }
        }

        public static class ItemsUpdatedEvent {
            private final long revision;
            private final List<RemoteSyncItemUpdate> updates;
            public ItemsUpdatedEvent(long revision, List<RemoteSyncItemUpdate> updates) { this.revision = revision; this.updates = Collections.unmodifiableList(new ArrayList<>(updates)); }
            public long getRevision() { return revision; }
            public List<RemoteSyncItemUpdate> getUpdatesList() { return updates; }
        }

        public static class ConversationUpdatedEvent {
            private final String conversationID;
            public ConversationUpdatedEvent(String conversationID) { this.conversationID = conversationID; }
            public String getConversationID() { return conversationID; }
        }

        public static class FetchConversationsCompleteEvent {
            private final long requestID;
            private final List<String> conversationIDs;
            public FetchConversationsCompleteEvent(long requestID, List<String> ids) { this.requestID = requestID; conversationIDs = Collections.unmodifiableList(new ArrayList<>(ids)); }
            public long getRequestID() { return requestID; }
            public List<String> getConversationIDsList() { return conversationIDs; }
        }

        public static class MessageCountEvent {
            private final long requestID;
            private final int unread, total;
            public MessageCountEvent(long requestID, int unread, int total) { this.requestID = requestID; this.unread = unread; this.total = total; }
            public long getRequestID() { return requestID; }
            public int getUnread() { return unread; }
            public int getTotal() { return total; }
        }
    }
}
