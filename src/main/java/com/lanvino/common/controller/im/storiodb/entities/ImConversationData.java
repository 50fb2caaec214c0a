/*
 * Holds one Room row of im_conversation and answers which kind of chat it is. Room can fill an
 * instance through the no-argument constructor and setters. The nested builder instead fills a
 * private draft and hands out a copy of it. The setters and the builder turn null into "" for the
 * three non-null text fields, so equals and the getters can rely on them, while the remote key may
 * stay null. The type checks compare the stored int against ChatType ids gathered in small arrays
 * that are built anew on each call.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;

/**
 * A one-to-one conversation (XMPP, SIP IM, SMS, SMS API), table "im_conversation" of ImDatabase.
 * The type is a {@link ChatType#getTypeId()}; the remote key is the buddy key of the other side and
 * the participants its address. An id of 0 lets Room generate the key on insert. Written in Java so
 * that callers may use both the property and the getter/setter forms.
 */
@Entity(tableName = "im_conversation")
public class ImConversationData {
    /**
     * The builder has no id setter, so built objects keep 0 and insert as new rows. Because equals
     * compares ids, a row read back with its generated id no longer equals the object it was saved
     * from.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private long id = 0L;
    /**
     * Defaults to ChatType.INVALID's id until setType runs; getChatType turns the int back into
     * the enum.
     */
    @ColumnInfo(name = "type")
    private int type = ChatType.INVALID.getTypeId();
    @NonNull
    @ColumnInfo(name = "participants")
    private String participants = "";
    /** The local account's address (user@domain) the conversation belongs to. */
    @NonNull
    @ColumnInfo(name = "account_id")
    private String accountId = "";
    /**
     * The one nullable text field: its setter and the builder store null as given, and equals
     * compares it null-aware.
     */
    @Nullable
    @ColumnInfo(name = "remote_key")
    private String remoteKey = null;
    @ColumnInfo(name = "modTime")
    private long modTime = 0L;
    @NonNull
    @ColumnInfo(name = "display_name")
    private String displayName = "";
    @ColumnInfo(name = "contact_id")
    private long contactId = -1L;
    @ColumnInfo(name = "deleted")
    private boolean deleted = false;

    public ImConversationData() {
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    @NonNull public String getParticipants() { return participants; }
    public void setParticipants(String participants) { this.participants = participants == null ? "" : participants; }
    @NonNull public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId == null ? "" : accountId; }
    public String getRemoteKey() { return remoteKey; }
    public void setRemoteKey(String remoteKey) { this.remoteKey = remoteKey; }
    public long getModTime() { return modTime; }
    public void setModTime(long modTime) { this.modTime = modTime; }
    @NonNull public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName == null ? "" : displayName; }
    public long getContactId() { return contactId; }
    public void setContactId(long contactId) { this.contactId = contactId; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    @NonNull
    public ChatType getChatType() {
        return ChatType.typeFromInt(type);
    }

    /** XMPP or SIP instant messages. */
    public boolean isImType() {
        // Scans a fresh array of the XMPP and SIP ids. isSMSType works the same with the SMS and
        // SMS API ids, so an SMS API conversation also counts as an SMS type.
        return contains(isIMInts(), type);
    }

    /** Text messages through the SIP account or the SMS API. */
    public boolean isSMSType() {
        return contains(isSMSInts(), type);
    }

    public boolean isSMSApiType() {
        return type == ChatType.SMS_API.getTypeId();
    }

    public boolean isXmpp() {
        return type == ChatType.XMPP.getTypeId();
    }

    /** The other side's address, as conversations are named in logs and SIP requests. */
    @NonNull
    public String getSipUri() {
        // Returns participants unchanged, so it is "" while no participants were set.
        return participants;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ImConversationData)) {
            return false;
        }
        ImConversationData o = (ImConversationData) other;
        // Compares id, type, remote key, modification time, deleted flag and display name; objects
        // that differ only in participants, account id or contact id are equal.
        return o.id == id && o.type == type && (o.remoteKey == null ? remoteKey == null : o.remoteKey.equals(remoteKey))
                && o.modTime == modTime && o.deleted == deleted && o.displayName.equals(displayName);
    }

    @Override
    public int hashCode() {
        // Hashes only id and type, which equals also compares, so equal objects share a hash; e.g.
        // id 5 with type 2 gives 31 * 5 + 2 = 157.
        return 31 * Long.hashCode(id) + type;
    }

    @NonNull
    @Override
    public String toString() {
        return "ImConversationData(id=" + id + ", type=" + type + ", accountId=" + accountId + ", remoteKey="
                + remoteKey + ", modTime=" + modTime + ")";
    }

    /** Java-style builder the chat APIs use. */
    public static class ImConversationDataBuilder {
        private final ImConversationData data = new ImConversationData();

        public ImConversationDataBuilder setType(int type) { data.type = type; return this; }
        /**
         * Goes through the entity setter so null turns into "", unlike setRemoteKey, which stores
         * null as given.
         */
        public ImConversationDataBuilder setParticipants(@Nullable String participants) { data.setParticipants(participants); return this; }
        public ImConversationDataBuilder setAccountId(@Nullable String accountId) { data.setAccountId(accountId); return this; }
        public ImConversationDataBuilder setRemoteKey(@Nullable String remoteKey) { data.remoteKey = remoteKey; return this; }
        public ImConversationDataBuilder setModTime(long modTime) { data.modTime = modTime; return this; }
        public ImConversationDataBuilder setDisplayName(@Nullable String displayName) { data.setDisplayName(displayName); return this; }
        public ImConversationDataBuilder setContactId(long contactId) { data.contactId = contactId; return this; }
        public ImConversationDataBuilder setDeleted(boolean deleted) { data.deleted = deleted; return this; }

        /**
         * Copies each field into a new object, so the builder stays usable and later setter calls
         * leave objects already created unchanged.
         */
        public ImConversationData createImConversationData() {
            ImConversationData copy = new ImConversationData();
            copy.id = data.id;
            copy.type = data.type;
            copy.participants = data.participants;
            copy.accountId = data.accountId;
            copy.remoteKey = data.remoteKey;
            copy.modTime = data.modTime;
            copy.displayName = data.displayName;
            copy.contactId = data.contactId;
            copy.deleted = data.deleted;
            return copy;
        }
    }

    /**
     * Gives a new array on each call, so a caller that changes it affects no other caller;
     * isSMSInts does the same.
     */
    public static int[] isIMInts() {
        return new int[]{ChatType.XMPP.getTypeId(), ChatType.SIP.getTypeId()};
    }

    public static int[] isSMSInts() {
        return new int[]{ChatType.SMS.getTypeId(), ChatType.SMS_API.getTypeId()};
    }
}
