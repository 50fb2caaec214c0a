// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP chat room data and events.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Xmppmultiuserchat {
    private Xmppmultiuserchat() {}

    public static final int Affiliation_None = 0;
    public static final int Affiliation_Outcast = 1;
    public static final int Affiliation_Member = 2;
    public static final int Affiliation_Owner = 3;
    public static final int Affiliation_Admin = 4;

    public static final int Error_RoomNotFound = 1;
    public static final int Error_NotJoined = 2;
    public static final int Error_Forbidden = 3;
    public static final int Error_MembersOnly = 4;
    public static final int Error_Banned = 5;

    public static final int ChatState_Active = 1;
    public static final int ChatState_Composing = 2;

    public static class XmppMultiUserChatRoomState {
        private String name = "", creation = "", description = "", subject = "";
        private boolean ready, createdBySelf, persistent, isPublic, open, moderated;
        private int anonymousMode;
        public String getName() { return name; }
        public void setName(String v) { name = v; }
        /** Creation time as text; empty while the room is not created. */
        public String getCreation() { return creation; }
        public void setCreation(String v) { creation = v; }
        public String getDescription() { return description; }
        public void setDescription(String v) { description = v; }
        public String getSubject() { return subject; }
        public void setSubject(String v) { subject = v; }
        public boolean isReady() { return ready; }
        public void setReady(boolean v) { ready = v; }
        public boolean isCreatedBySelf() { return createdBySelf; }
        public void setCreatedBySelf(boolean v) { createdBySelf = v; }
        public boolean isPersistent() { return persistent; }
        public void setPersistent(boolean v) { persistent = v; }
        public boolean isPublic() { return isPublic; }
        public void setPublic(boolean v) { isPublic = v; }
        public boolean isOpen() { return open; }
        public void setOpen(boolean v) { open = v; }
        public boolean isModerated() { return moderated; }
        public void setModerated(boolean v) { moderated = v; }
        public int getAnonymousMode() { return anonymousMode; }
        public void setAnonymousMode(int v) { anonymousMode = v; }
    }

    public static class XmppMultiUserChatHistoryItem {
        private final String from, content;
        private final long timestampMillis;
        public XmppMultiUserChatHistoryItem(String from, String content, long timestampMillis) { this.from = from; this.content = content; this.timestampMillis = timestampMillis; }
        public String getFrom() { return from; }
        public String getContent() { return content; }
        public long getTimestampMillis() { return timestampMillis; }
    }

    public static class XmppMultiUserChatInvitee {
        private final String jid, reason;
        public XmppMultiUserChatInvitee(String jid, String reason) { this.jid = jid; this.reason = reason; }
        public String getJid() { return jid; }
        public String getReason() { return reason; }
    }

    public static class XmppDataFormField {
        private final String name, label, type;
        private final boolean required;
        private String[] values;
        public XmppDataFormField(String name, String label, String type, boolean required, String... values) {
            this.name = name; this.label = label; this.type = type; this.required = required; this.values = values;
        }
        public String getName() { return name; }
        public String getLabel() { return label; }
        public String getType() { return type; }
        public boolean getRequired() { return required; }
        public String[] getValues() { return values; }
        public void setValues(String[] values) { this.values = values; }
    }

    public static class XmppDataForm {
        private final String type, title;
        private final List<String> instructions;
        private final List<XmppDataFormField> fields;
        public XmppDataForm(String type, String title, List<String> instructions, List<XmppDataFormField> fields) {
            this.type = type; this.title = title; this.instructions = Collections.unmodifiableList(new ArrayList<>(instructions)); this.fields = fields;
        }
        public String getType() { return type; }
        public String getTitle() { return title; }
        public List<String> getInstructions() { return instructions; }
        public List<XmppDataFormField> getFields() { return fields; }
    }

    public static class RoomListItem {
        private final String jid, name;
        public RoomListItem(String jid, String name) { this.jid = jid; this.name = name; }
        public String getJid() { return jid; }
        public String getName() { return name; }
    }

    public static class ParticipantState {
        private final String jid, nickname;
        private final int affiliation;
        private final boolean banned, kicked, removed;
        public ParticipantState(String jid, String nickname, int affiliation, boolean banned, boolean kicked, boolean removed) {
            this.jid = jid; this.nickname = nickname; this.affiliation = affiliation; this.banned = banned; this.kicked = kicked; this.removed = removed;
        }
        public String getJid() { return jid; }
        public String getNickname() { return nickname; }
        public int getAffiliation() { return affiliation; }
        public boolean isBanned() { return banned; }
        public boolean isKicked() { return kicked; }
        public boolean isRemoved() { return removed; }
    }

    public static final class XmppMultiUserChatEvents {
        private XmppMultiUserChatEvents() {}

        public static class MultiUserChatRoomStateChangedEvent {
            private final XmppMultiUserChatRoomState state;
            public MultiUserChatRoomStateChangedEvent(XmppMultiUserChatRoomState state) { this.state = state; }
            public XmppMultiUserChatRoomState getState() { return state; }
        }
        public static class MultiUserChatConfigurationRequestedEvent {
            private final XmppDataForm xmppDataForm;
            public MultiUserChatConfigurationRequestedEvent(XmppDataForm form) { xmppDataForm = form; }
            public XmppDataForm getXmppDataForm() { return xmppDataForm; }
        }
        public static class RoomListRetrievedEvent {
            private final List<RoomListItem> rooms;
            public RoomListRetrievedEvent(List<RoomListItem> rooms) { this.rooms = Collections.unmodifiableList(new ArrayList<>(rooms)); }
            public List<RoomListItem> getRoomsList() { return rooms; }
        }
        public static class MultiUserChatNewMessageEvent {
            private final String messageId, jid, nickname, plain, html;
            private final long timestamp;
            private final int millisecond;
            public MultiUserChatNewMessageEvent(String messageId, String jid, String nickname, String plain, String html, long timeMillis) {
                this.messageId = messageId; this.jid = jid; this.nickname = nickname; this.plain = plain; this.html = html;
                timestamp = timeMillis / 1000; millisecond = (int) (timeMillis % 1000);
            }
            public String getMessageId() { return messageId; }
            public String getJid() { return jid; }
            public String getNickname() { return nickname; }
            public String getPlain() { return plain; }
            public String getHtml() { return html; }
            public long getTimestamp() { return timestamp; }
            public int getMillisecond() { return millisecond; }
        }
        public static class MultiUserChatErrorEvent {
            private final int type;
            private final String error;
            public MultiUserChatErrorEvent(int type, String error) { this.type = type; this.error = error; }
            public int getType() { return type; }
            public String getError() { return error; }
        }
        public static class LocalUserLeftEvent {
            private final String reason;
            public LocalUserLeftEvent(String reason) { this.reason = reason; }
            public String getReason() { return reason; }
        }
        public static class ParticipantSelfUpdatedEvent {
            private final ParticipantState state;
            public ParticipantSelfUpdatedEvent(ParticipantState state) { this.state = state; }
            public ParticipantState getState() { return state; }
        }
        public static class ParticipantChatStateEvent {
            private final String jid;
            private final int state;
            public ParticipantChatStateEvent(String jid, int state) { this.jid = jid; this.state = state; }
            /** room@service/nickname */
            public String getJid() { return jid; }
            public int getState() { return state; }
        }
        /** Events about one participant. */
        public static class ParticipantEvent {
            private final String nickname;
            private final ParticipantState state;
            public ParticipantEvent(String nickname, ParticipantState state) { this.nickname = nickname; this.state = state; }
            public String getNickname() { return nickname; }
            public ParticipantState getState() { return state; }
        }
        public static class ParticipantAddedEvent extends ParticipantEvent { public ParticipantAddedEvent(String n, ParticipantState s) { super(n, s); } }
        public static class ParticipantRemovedEvent extends ParticipantEvent { public ParticipantRemovedEvent(String n, ParticipantState s) { super(n, s); } }
        public static class ParticipantUpdatedEvent extends ParticipantEvent { public ParticipantUpdatedEvent(String n, ParticipantState s) { super(n, s); } }
        public static class RoomBookmarksReceivedEvent {
            private final List<RoomListItem> bookmarks;
            public RoomBookmarksReceivedEvent(List<RoomListItem> bookmarks) { this.bookmarks = Collections.unmodifiableList(new ArrayList<>(bookmarks)); }
            public List<RoomListItem> getBookmarksList() { return bookmarks; }
        }
        public static class ServiceAvailabilityEvent {
            private final boolean available;
            private final String service;
            public ServiceAvailabilityEvent(boolean available, String service) { this.available = available; this.service = service; }
            public boolean getAvailable() { return available; }
            public String getService() { return service; }
        }
        public static class MultiUserChatReadyEvent {
            private final String room;
            public MultiUserChatReadyEvent(String room) { this.room = room; }
            public String getRoom() { return room; }
        }
        public static class SendMessageSuccessEvent {
            private final int message;
            private final String messageId;
            public SendMessageSuccessEvent(int message, String messageId) { this.message = message; this.messageId = messageId; }
            public int getMessage() { return message; }
            public String getMessageId() { return messageId; }
        }
        public static class SendMessageFailureEvent {
            private final int message;
            public SendMessageFailureEvent(int message) { this.message = message; }
            public int getMessage() { return message; }
        }
        public static class MultiUserChatInvitationReceivedEvent {
            private final String room, jid, reason, password;
            public MultiUserChatInvitationReceivedEvent(String room, String jid, String reason, String password) { this.room = room; this.jid = jid; this.reason = reason; this.password = password; }
            public String getRoom() { return room; }
            public String getJid() { return jid; }
            public String getReason() { return reason; }
            public String getPassword() { return password; }
        }
        public static class MultiUserChatInvitationDeclinedEvent {
            private final String jid, reason;
            public MultiUserChatInvitationDeclinedEvent(String jid, String reason) { this.jid = jid; this.reason = reason; }
            public String getJid() { return jid; }
            public String getReason() { return reason; }
        }
        public static class MultiUserChatListRequestedEvent {
            private final int type;
            private final List<ParticipantState> items;
            public MultiUserChatListRequestedEvent(int type, List<ParticipantState> items) { this.type = type; this.items = Collections.unmodifiableList(new ArrayList<>(items)); }
            public int getType() { return type; }
            public List<ParticipantState> getItemsList() { return items; }
        }
        public static class MultiUserChatSubjectChangedEvent {
            private final String nickname, subject;
            public MultiUserChatSubjectChangedEvent(String nickname, String subject) { this.nickname = nickname; this.subject = subject; }
            public String getNickname() { return nickname; }
            public String getSubject() { return subject; }
        }
    }
}
