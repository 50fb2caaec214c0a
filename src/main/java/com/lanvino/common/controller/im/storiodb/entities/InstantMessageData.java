/*
 * Holds one Room row of iminstantmessage and decodes its packed status int. A 0xFF00 mask splits
 * off the prefix, which the direction and transfer checks compare with MessagePrefix ids, while
 * plain codes are tested by numeric range. Two tables of status values, unread and unfinished
 * transfers, are computed once at class load. Most of their values are built from the
 * MessagePrefix and MessageFlag ids, and callers get copies of the tables. Room can fill objects
 * through the setters, and the nested builder returns a fresh copy of its draft.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A one-to-one message (XMPP, SIP, SMS), table "iminstantmessage" of ImDatabase with the columns of
 * its MIGRATION_3_4. The status holds a {@link MessagePrefix} in its high byte and either a plain
 * status (1-6 outgoing, 10-12 incoming, 20 local) or a {@link MessageFlag} in its low byte.
 * An id of 0 lets Room generate the key on insert. Written in Java so that callers may use both the
 * property and the getter/setter forms.
 */
@Entity(
        tableName = "iminstantmessage",
        indices = {@Index(value = {"conversationId", "time"}, name = "index_Messages_conversationId_time")}
)
public class InstantMessageData {
    // The builder copies its draft's id but has no setter for it, so built messages keep 0 and
    // insert as new rows.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private long id = 0L;
    // Defaults to -1 until a conversation is set; the index on (conversationId, time) serves
    // lookups of one conversation's messages ordered by time.
    @ColumnInfo(name = "conversationId")
    private long conversationId = -1L;
    // Packed value: status & 0xFF00 is the MessagePrefix id and the low byte is a plain code or a
    // MessageFlag id; e.g. 770 is 768 (incoming file transfer) plus 2 (receiving).
    @ColumnInfo(name = "status")
    private int status = 0;
    /** When the message was sent or received, in milliseconds. */
    @ColumnInfo(name = "time")
    private long time = 0L;
    @ColumnInfo(name = "modTime")
    private long modTime = 0L;
    @NonNull
    @ColumnInfo(name = "message")
    private String message = "";
    // Kept non-null by its setter and the builder, which equals and hashCode rely on when they
    // call its own equals and hashCode.
    @NonNull
    @ColumnInfo(name = "externalId")
    private String externalId = "";
    @ColumnInfo(name = "deleted")
    private boolean deleted = false;
    @ColumnInfo(name = "error")
    private int error = 0;
    /** Id on the remote sync server, -1 while not synced. */
    @ColumnInfo(name = "serverId")
    private long serverId = -1L;
    @Nullable
    @ColumnInfo(name = "xmppThreadId")
    private String xmppThreadId = null;
    @ColumnInfo(name = "syncRev")
    private long syncRev = 0L;
    @NonNull
    @ColumnInfo(name = "remoteAddress")
    private String remoteAddress = "";
    @ColumnInfo(name = "fileTransferState")
    private int fileTransferState = 0;
    @Nullable
    @ColumnInfo(name = "filePath")
    private String filePath = null;
    @ColumnInfo(name = "fileSize")
    private long fileSize = 0L;
    /** The notification of this unread message was swiped away. */
    @ColumnInfo(name = "swiped")
    private boolean swiped = false;

    public InstantMessageData() {
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getConversationId() { return conversationId; }
    public void setConversationId(long conversationId) { this.conversationId = conversationId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public long getModTime() { return modTime; }
    public void setModTime(long modTime) { this.modTime = modTime; }
    @NonNull public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message == null ? "" : message; }
    @NonNull public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId == null ? "" : externalId; }
    public boolean getDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public int getError() { return error; }
    public void setError(int error) { this.error = error; }
    public long getServerId() { return serverId; }
    public void setServerId(long serverId) { this.serverId = serverId; }
    public String getXmppThreadId() { return xmppThreadId; }
    public void setXmppThreadId(String xmppThreadId) { this.xmppThreadId = xmppThreadId; }
    public long getSyncRev() { return syncRev; }
    public void setSyncRev(long syncRev) { this.syncRev = syncRev; }
    @NonNull public String getRemoteAddress() { return remoteAddress; }
    public void setRemoteAddress(String remoteAddress) { this.remoteAddress = remoteAddress == null ? "" : remoteAddress; }
    public int getFileTransferState() { return fileTransferState; }
    public void setFileTransferState(int fileTransferState) { this.fileTransferState = fileTransferState; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public boolean getSwiped() { return swiped; }
    public void setSwiped(boolean swiped) { this.swiped = swiped; }

    private int prefixId() {
        // Keeps only bits 8 to 15; e.g. 257 & 0xFF00 = 256, the outgoing file transfer prefix,
        // while plain codes such as 11 give 0.
        return status & 0xFF00;
    }

    public boolean isIncoming() {
        // Plain codes 10 to 19 count by range and transfers by prefix. isOutgoing mirrors this
        // with 1 to 9 and the outgoing prefixes, so the local code 20 and a status of 0 are
        // neither incoming nor outgoing.
        return (status >= 10 && status <= 19) || prefixId() == MessagePrefix.INCOMING_FILE_TRANSFER.getPrefixId()
                || prefixId() == MessagePrefix.INCOMING_IMAGE_TRANSFER.getPrefixId();
    }

    public boolean isOutgoing() {
        return (status >= 1 && status <= 9) || prefixId() == MessagePrefix.OUTGOING_FILE_TRANSFER.getPrefixId()
                || prefixId() == MessagePrefix.OUTGOING_IMAGE_TRANSFER.getPrefixId();
    }

    public boolean isRead() {
        // A message counts as read unless its status is in the unread table, so outgoing, local
        // and read-marked codes all count as read; e.g. 770 is unread and 771 read.
        for (int unread : UNREAD_STATUSES) {
            if (unread == status) {
                return false;
            }
        }
        return true;
    }

    /** Any file or image transfer, incoming or outgoing. */
    public boolean isFileTransfer() {
        // True whenever the masked prefix is nonzero, so plain codes below 256 never count, while
        // e.g. 257 or 1030 do.
        return prefixId() != MessagePrefix.NOT_FILE_TRANSFER.getPrefixId();
    }

    /** The message's identity across devices and servers (its external id). */
    @NonNull
    public String getUniqueID() {
        return externalId;
    }

    public void setUniqueID(String uniqueID) {
        // Goes through setExternalId, so null becomes "" here too.
        setExternalId(uniqueID);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof InstantMessageData)) {
            return false;
        }
        InstantMessageData o = (InstantMessageData) other;
        // Compares id, external id, status, modification time, the deleted and swiped flags and
        // the text. Fields such as the conversation id or the file fields are not compared.
        return o.id == id && o.externalId.equals(externalId) && o.status == status && o.modTime == modTime
                && o.deleted == deleted && o.swiped == swiped && o.message.equals(message);
    }

    @Override
    public int hashCode() {
        // Uses id and external id, both compared in equals, so equal messages hash alike.
        return 31 * Long.hashCode(id) + externalId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "InstantMessageData(id=" + id + ", conversationId=" + conversationId + ", status=" + status
                + ", time=" + time + ", externalId=" + externalId + ", deleted=" + deleted + ")";
    }

    /** Java-style builder the chat APIs and converters use. */
    public static class InstantMessageDataBuilder {
        /**
         * Draft written by the setters. Id, error, syncRev, fileTransferState and swiped have no
         * builder setter, so every built message keeps their defaults (0, 0, 0, 0, false).
         */
        private final InstantMessageData data = new InstantMessageData();

        public InstantMessageDataBuilder setConversationId(long conversationId) { data.conversationId = conversationId; return this; }
        public InstantMessageDataBuilder setStatus(int status) { data.status = status; return this; }
        public InstantMessageDataBuilder setTime(long time) { data.time = time; return this; }
        public InstantMessageDataBuilder setModTime(long modTime) { data.modTime = modTime; return this; }
        public InstantMessageDataBuilder setMessage(@Nullable String message) { data.setMessage(message); return this; }
        public InstantMessageDataBuilder setExternalId(@Nullable String externalId) { data.setExternalId(externalId); return this; }
        public InstantMessageDataBuilder setDeleted(boolean deleted) { data.deleted = deleted; return this; }
        public InstantMessageDataBuilder setServerId(long serverId) { data.serverId = serverId; return this; }
        public InstantMessageDataBuilder setXmppThreadId(@Nullable String xmppThreadId) { data.xmppThreadId = xmppThreadId; return this; }
        public InstantMessageDataBuilder setRemoteAddress(@Nullable String remoteAddress) { data.setRemoteAddress(remoteAddress); return this; }
        public InstantMessageDataBuilder setFilePath(@Nullable String filePath) { data.filePath = filePath; return this; }
        public InstantMessageDataBuilder setFileSize(long fileSize) { data.fileSize = fileSize; return this; }

        /**
         * Returns a field-by-field copy, so the builder stays reusable and results already
         * returned don't change when it is set again.
         */
        public InstantMessageData createInstantMessageData() {
            InstantMessageData copy = new InstantMessageData();
            copy.id = data.id;
            copy.conversationId = data.conversationId;
            copy.status = data.status;
            copy.time = data.time;
            copy.modTime = data.modTime;
            copy.message = data.message;
            copy.externalId = data.externalId;
            copy.deleted = data.deleted;
            copy.error = data.error;
            copy.serverId = data.serverId;
            copy.xmppThreadId = data.xmppThreadId;
            copy.syncRev = data.syncRev;
            copy.remoteAddress = data.remoteAddress;
            copy.fileTransferState = data.fileTransferState;
            copy.filePath = data.filePath;
            copy.fileSize = data.fileSize;
            copy.swiped = data.swiped;
            return copy;
        }
    }

    // These must stay above the two tables below: static fields initialize in textual order, and
    // the table builders read these arrays, which would still be null if declared later.
    private static final MessagePrefix[] INCOMING_FT_PREFIXES = {MessagePrefix.INCOMING_FILE_TRANSFER, MessagePrefix.INCOMING_IMAGE_TRANSFER};
    private static final MessagePrefix[] OUTGOING_FT_PREFIXES = {MessagePrefix.OUTGOING_FILE_TRANSFER, MessagePrefix.OUTGOING_IMAGE_TRANSFER};

    /** Plain incoming 10 and 12, and every incoming transfer whose read bit is clear. */
    private static final int[] UNREAD_STATUSES = buildUnreadStatuses();

    /** Transfers still waiting for the user, pending or running, incoming in both read states. */
    private static final int[] UNFINISHED_FT_STATUSES = buildUnfinishedStatuses();

    private static int[] buildUnreadStatuses() {
        // Plain unread codes 10 and 12; 11, the read plain incoming code, is left out.
        List<Integer> list = new ArrayList<>(Arrays.asList(10, 12));
        for (MessagePrefix prefix : INCOMING_FT_PREFIXES) {
            for (MessageFlag flag : MessageFlag.values()) {
                // Takes every incoming flag except the plain INCOMING one, i.e. the nine even ids
                // 0 to 16, and adds each to both incoming prefixes: 2 + 18 = 20 values, e.g. 768 +
                // 6 = 774.
                if (flag.isIncoming() && flag != MessageFlag.INCOMING) {
                    list.add(prefix.getPrefixId() + flag.getFlagId());
                }
            }
        }
        return toArray(list);
    }

    private static int[] buildUnfinishedStatuses() {
        List<Integer> list = new ArrayList<>();
        // Flags 0, 12 and 2: offers waiting for the user, with or without details shown, and
        // transfers still receiving.
        MessageFlag[] incoming = {MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT,
                MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO, MessageFlag.INCOMING_FT_RECEIVING};
        for (MessagePrefix prefix : INCOMING_FT_PREFIXES) {
            for (MessageFlag flag : incoming) {
                list.add(prefix.getPrefixId() + flag.getFlagId());
                // The +1 sets the read bit, so the read and unread forms both count; e.g. 1024 +
                // 12 gives 1036 and 1037.
                list.add(prefix.getPrefixId() + flag.getFlagId() + 1);
            }
        }
        for (MessagePrefix prefix : OUTGOING_FT_PREFIXES) {
            // Adds pending (0) and sending (1) for each outgoing prefix: 256, 257, 512 and 513.
            // With the twelve incoming values, the table holds 16.
            list.add(prefix.getPrefixId() + MessageFlag.OUT_FT_PENDING.getFlagId());
            list.add(prefix.getPrefixId() + MessageFlag.OUT_FT_SENDING.getFlagId());
        }
        return toArray(list);
    }

    // Unboxes into a primitive array; the lists only ever hold int values, so no null is met.
    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static int[] getUnreadInts() {
        // Returns a copy, so a caller changing it cannot alter the shared table that isRead uses;
        // getUnfinishedFTInts does the same.
        return UNREAD_STATUSES.clone();
    }

    public static int[] getUnfinishedFTInts() {
        return UNFINISHED_FT_STATUSES.clone();
    }
}
