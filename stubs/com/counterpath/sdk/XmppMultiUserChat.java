// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one chat room as seen by one XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppmultiuserchat;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Rooms live on the in-memory server, on the service "conference.<domain>". Joining a missing room
 * creates it with the joiner as owner (public, open, not persistent until configured). Occupants
 * see each other arrive and leave, share messages, subject and typing; owners configure the room,
 * set affiliations and destroy it. Members-only rooms admit members and owners only.
 */
public class XmppMultiUserChat {
    static final class Room {
        final String jid;
        final String creation = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        final String creatorJid;
        String name, description = "", subject = "";
        boolean persistent, isPublic = true, membersOnly, moderated, allowInvites = true, changeSubject = true;
        int anonymousMode, maxHistory = 50;
        final Map<String, Integer> affiliations = new HashMap<>();
        final Map<XmppMultiUserChat, String> occupants = new LinkedHashMap<>();
        final List<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent> history = new ArrayList<>();

        Room(String jid, String creatorJid) {
            this.jid = jid;
            this.creatorJid = creatorJid;
            name = jid.substring(0, jid.indexOf('@'));
            affiliations.put(creatorJid, Xmppmultiuserchat.Affiliation_Owner);
        }
        int affiliation(String bareJid) {
            Integer a = affiliations.get(bareJid);
            return a == null ? Xmppmultiuserchat.Affiliation_None : a;
        }
    }

    private final int handle = SipPhone.nextHandle();
    private final XmppApiMultiUserChat api;
    private String roomJid;
    private String nick = "";
    private boolean pendingConfiguration;
    private XmppMultiUserChat inviter;

    XmppMultiUserChat(XmppApiMultiUserChat api, String roomJid) {
        this.api = api;
        this.roomJid = roomJid;
    }

    static String serviceOf(XmppAccount account) { return "conference." + account.getSettings().getDomain().toLowerCase(java.util.Locale.ROOT); }

    public int handle() { return handle; }
    public XmppApiMultiUserChat getApi() { return api; }
    public String getRoomJid() { return roomJid; }

    private String me() { return api.getAccount().getBareJid(); }
    /**
     * Rooms exist only in the in-process server map in this stub, whereas the SDK's rooms live on
     * the XMPP server the account is connected to.
     */
    private Room room() { return Server.INSTANCE.rooms.get(roomJid); }
    private boolean joined() { Room r = room(); return r != null && r.occupants.containsKey(this); }

    public void join(boolean waitForConfiguration, boolean createIfMissing, String nickname, String password, String historySince, List<?> invitees) {
        synchronized (Server.INSTANCE) {
            if (!api.getAccount().isConnected()) { error(Xmppmultiuserchat.Error_NotJoined, "Account not connected"); return; }
            if (roomJid.isEmpty()) roomJid = "room" + handle + "@" + serviceOf(api.getAccount());
            Room room = room();
            if (room == null) {
                if (!createIfMissing) { error(Xmppmultiuserchat.Error_RoomNotFound, "No room " + roomJid); return; }
                room = new Room(roomJid, me());
                Server.INSTANCE.rooms.put(roomJid, room);
            }
            int aff = room.affiliation(me());
            if (aff == Xmppmultiuserchat.Affiliation_Outcast) { error(Xmppmultiuserchat.Error_Banned, "Banned from " + roomJid); return; }
            if (room.membersOnly && aff == Xmppmultiuserchat.Affiliation_None) { error(Xmppmultiuserchat.Error_MembersOnly, "Members only: " + roomJid); return; }
            if (room.occupants.containsKey(this)) return;
            String wanted = nickname == null || nickname.isEmpty() ? api.getAccount().getSettings().getUsername() : nickname;
            nick = wanted;
            for (int n = 2; room.occupants.containsValue(nick); n++) nick = wanted + n;
            for (Map.Entry<XmppMultiUserChat, String> o : room.occupants.entrySet()) {
                XmppMultiUserChat other = o.getKey();
                XmppMultiUserChatEvents.ParticipantAddedEvent toMe = new XmppMultiUserChatEvents.ParticipantAddedEvent(o.getValue(), other.participant(room, false));
                api.handlers.fire(h -> h.onParticipantAdded(this, toMe));
                XmppMultiUserChatEvents.ParticipantAddedEvent toThem = new XmppMultiUserChatEvents.ParticipantAddedEvent(nick, participant(room, false));
                other.api.handlers.fire(h -> h.onParticipantAdded(other, toThem));
            }
            room.occupants.put(this, nick);
            fireState(this, room);
            XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent self = new XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent(participant(room, false));
            api.handlers.fire(h -> h.onParticipantSelfUpdated(this, self));
            long since = parseSince(historySince);
            for (XmppMultiUserChatEvents.MultiUserChatNewMessageEvent m : room.history) {
                if (m.getTimestamp() >= since) api.handlers.fire(h -> h.onMultiUserChatNewMessage(this, m));
            }
            XmppMultiUserChatEvents.MultiUserChatReadyEvent ready = new XmppMultiUserChatEvents.MultiUserChatReadyEvent(roomJid);
            api.handlers.fire(h -> h.onMultiUserChatReady(this, ready));
            if (pendingConfiguration) { pendingConfiguration = false; requestConfigurations(); }
            if (invitees != null) {
                for (Object i : invitees) {
                    if (i instanceof Xmppmultiuserchat.XmppMultiUserChatInvitee) {
                        Xmppmultiuserchat.XmppMultiUserChatInvitee inv = (Xmppmultiuserchat.XmppMultiUserChatInvitee) i;
                        invite(inv.getJid(), inv.getReason());
                    }
                }
            }
        }
    }

    /** "since:<seconds>" gives those seconds; anything else asks for all history. */
    private static long parseSince(String s) {
        try { return s != null && s.startsWith("since:") ? Long.parseLong(s.substring(6).trim()) : 0; }
        catch (NumberFormatException e) { return 0; }
    }

    /** Joins a room this account was invited to. */
    public void accept(String nickname, String historySince, List<?> invitees) { join(false, false, nickname, "", historySince, invitees); }

    /** Refuses an invitation; the inviter is told. */
    public void decline(String reason) {
        synchronized (Server.INSTANCE) {
            XmppMultiUserChat from = inviter;
            inviter = null;
            api.chats.remove(this);
            if (from == null) return;
            XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent e = new XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent(me(), reason);
            from.api.handlers.fire(h -> h.onMultiUserChatInvitationDeclined(from, e));
        }
    }

    public void leave(String reason) { synchronized (Server.INSTANCE) { leaveRoom(reason); } }

    void leaveRoom(String reason) {
        Room room = room();
        if (room == null || !room.occupants.containsKey(this)) return;
        String myNick = room.occupants.remove(this);
        XmppMultiUserChatEvents.LocalUserLeftEvent left = new XmppMultiUserChatEvents.LocalUserLeftEvent(reason);
        api.handlers.fire(h -> h.onLocalUserLeft(this, left));
        for (XmppMultiUserChat other : room.occupants.keySet()) {
            XmppMultiUserChatEvents.ParticipantRemovedEvent e = new XmppMultiUserChatEvents.ParticipantRemovedEvent(myNick, participant(room, false));
            other.api.handlers.fire(h -> h.onParticipantRemoved(other, e));
        }
        if (room.occupants.isEmpty() && !room.persistent) Server.INSTANCE.rooms.remove(room.jid);
    }

    /** Owners only: closes the room for everybody. */
    public void destroy(String reason, String alternateJid, String password) {
        synchronized (Server.INSTANCE) {
            Room room = room();
            if (room == null) { error(Xmppmultiuserchat.Error_RoomNotFound, "No room " + roomJid); return; }
            if (room.affiliation(me()) != Xmppmultiuserchat.Affiliation_Owner) { error(Xmppmultiuserchat.Error_Forbidden, "Only owners destroy rooms"); return; }
            room.persistent = false;
            for (XmppMultiUserChat o : new ArrayList<>(room.occupants.keySet())) o.leaveRoom("destroyed: " + reason);
            Server.INSTANCE.rooms.remove(room.jid);
        }
    }

    public void invite(String jid, String reason) {
        synchronized (Server.INSTANCE) {
            Room room = room();
            if (room == null || !joined()) { error(Xmppmultiuserchat.Error_NotJoined, "Not in " + roomJid); return; }
            XmppAccount target = Server.INSTANCE.xmppAccounts.get(Server.key(jid));
            if (target == null) return;
            if (room.membersOnly && room.affiliation(target.getBareJid()) == Xmppmultiuserchat.Affiliation_None) {
                room.affiliations.put(target.getBareJid(), Xmppmultiuserchat.Affiliation_Member);
            }
            XmppMultiUserChat theirs = target.multiUserChatApi().createChat(roomJid);
            theirs.inviter = this;
            XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent e =
                    new XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent(roomJid, me(), reason == null ? "" : reason, "");
            theirs.api.handlers.fire(h -> h.onMultiUserChatInvitationReceived(theirs, e));
        }
    }

    /** Owners and admins only; affiliation is one of the Affiliation_ codes. */
    public void changeJidAffiliation(String jid, int affiliation, String reason) {
        synchronized (Server.INSTANCE) {
            Room room = room();
            if (room == null) { error(Xmppmultiuserchat.Error_RoomNotFound, "No room " + roomJid); return; }
            int mine = room.affiliation(me());
            String target = Server.key(jid);
            boolean self = target.equals(me());
            if (!self && mine != Xmppmultiuserchat.Affiliation_Owner && mine != Xmppmultiuserchat.Affiliation_Admin) {
                error(Xmppmultiuserchat.Error_Forbidden, "Not allowed to change affiliations");
                return;
            }
            if (self && mine == Xmppmultiuserchat.Affiliation_Owner && affiliation != mine && owners(room) == 1) {
                error(Xmppmultiuserchat.Error_Forbidden, "The last owner cannot step down");
                return;
            }
            room.affiliations.put(target, affiliation);
            boolean removed = affiliation == Xmppmultiuserchat.Affiliation_Outcast
                    || (room.membersOnly && affiliation == Xmppmultiuserchat.Affiliation_None);
            for (XmppMultiUserChat o : new ArrayList<>(room.occupants.keySet())) {
                if (!o.me().equals(target)) continue;
                XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent e = new XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent(o.participant(room, removed));
                o.api.handlers.fire(h -> h.onParticipantSelfUpdated(o, e));
                String theirNick = room.occupants.get(o);
                for (XmppMultiUserChat other : room.occupants.keySet()) {
                    if (other == o) continue;
                    XmppMultiUserChatEvents.ParticipantUpdatedEvent u = new XmppMultiUserChatEvents.ParticipantUpdatedEvent(theirNick, o.participant(room, removed));
                    other.api.handlers.fire(h -> h.onParticipantUpdated(other, u));
                }
                if (removed) o.leaveRoom(reason == null ? "" : reason);
            }
        }
    }

    private static int owners(Room room) {
        int n = 0;
        for (int a : room.affiliations.values()) if (a == Xmppmultiuserchat.Affiliation_Owner) n++;
        return n;
    }

    public void changeSubject(String subject) {
        synchronized (Server.INSTANCE) {
            Room room = room();
            if (room == null || !joined()) { error(Xmppmultiuserchat.Error_NotJoined, "Not in " + roomJid); return; }
            if (!room.changeSubject && room.affiliation(me()) != Xmppmultiuserchat.Affiliation_Owner) { error(Xmppmultiuserchat.Error_Forbidden, "Subject is fixed"); return; }
            room.subject = subject == null ? "" : subject;
            for (XmppMultiUserChat o : room.occupants.keySet()) {
                XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent e = new XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent(nick, room.subject);
                o.api.handlers.fire(h -> h.onMultiUserChatSubjectChanged(o, e));
                fireState(o, room);
            }
        }
    }

    /** Owners get the room's configuration form; asked before joining, it comes once joined. */
    public void requestConfigurations() {
        synchronized (Server.INSTANCE) {
            Room room = room();
            if (room == null || !joined()) { pendingConfiguration = true; return; }
            if (room.affiliation(me()) != Xmppmultiuserchat.Affiliation_Owner) { error(Xmppmultiuserchat.Error_Forbidden, "Only owners configure rooms"); return; }
            List<Xmppmultiuserchat.XmppDataFormField> fields = new ArrayList<>(Arrays.asList(
                    new Xmppmultiuserchat.XmppDataFormField("muc#roomconfig_roomname", "Room name", "text-single", false, room.name),
                    new Xmppmultiuserchat.XmppDataFormField("muc#roomconfig_roomdesc", "Description", "text-single", false, room.description),
                    new Xmppmultiuserchat.XmppDataFormField("muc#roomconfig_persistentroom", "Persistent", "boolean", false, bool(room.persistent)),
                    new Xmppmultiuserchat.XmppDataFormField("muc#roomconfig_publicroom", "Listed publicly", "boolean", false, bool(room.isPublic)),
                    new Xmppmultiuserchat.XmppDataFormField("muc#roomconfig_membersonly", "Members only", "boolean", false, bool(room.membersOnly)),
                    new Xmppmultiuserchat.XmppDataFormField("muc#roomconfig_moderatedroom", "Moderated", "boolean", false, bool(room.moderated)),
                    new Xmppmultiuserchat.XmppDataFormField("muc#roomconfig_whois", "Who may see real JIDs", "list-single", false, room.anonymousMode == 0 ? "anyone" : "moderators"),
                    new Xmppmultiuserchat.XmppDataFormField("muc#roomconfig_changesubject", "Occupants may change the subject", "boolean", false, bool(room.changeSubject)),
                    new Xmppmultiuserchat.XmppDataFormField("muc#roomconfig_allowinvites", "Occupants may invite", "boolean", false, bool(room.allowInvites)),
                    new Xmppmultiuserchat.XmppDataFormField("muc#maxhistoryfetch", "History kept", "text-single", false, Integer.toString(room.maxHistory))));
            Xmppmultiuserchat.XmppDataForm form = new Xmppmultiuserchat.XmppDataForm("form", "Configuration of " + room.jid,
                    Collections.singletonList("Fill in the fields to configure the room"), fields);
            XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent e = new XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent(form);
            api.handlers.fire(h -> h.onMultiUserChatConfigurationRequested(this, e));
        }
    }

    private static String bool(boolean b) { return b ? "1" : "0"; }

    public void setConfigurations(Xmppmultiuserchat.XmppDataForm form) {
        synchronized (Server.INSTANCE) {
            Room room = room();
            if (room == null || room.affiliation(me()) != Xmppmultiuserchat.Affiliation_Owner) { error(Xmppmultiuserchat.Error_Forbidden, "Only owners configure rooms"); return; }
            for (Xmppmultiuserchat.XmppDataFormField f : form.getFields()) {
                String v = f.getValues() == null || f.getValues().length == 0 ? "" : f.getValues()[0];
                boolean on = v.equals("1") || v.equalsIgnoreCase("true");
                switch (f.getName()) {
                    case "muc#roomconfig_roomname": room.name = v; break;
                    case "muc#roomconfig_roomdesc": room.description = v; break;
                    case "muc#roomconfig_persistentroom": room.persistent = on; break;
                    case "muc#roomconfig_publicroom": room.isPublic = on; break;
                    case "muc#roomconfig_membersonly": room.membersOnly = on; break;
                    case "muc#roomconfig_moderatedroom": room.moderated = on; break;
                    case "muc#roomconfig_whois": room.anonymousMode = v.equals("anyone") ? 0 : 1; break;
                    case "muc#roomconfig_changesubject": room.changeSubject = on; break;
                    case "muc#roomconfig_allowinvites": room.allowInvites = on; break;
                    case "muc#maxhistoryfetch":
                        try { room.maxHistory = Integer.parseInt(v.trim()); } catch (NumberFormatException ignored) { /* keeps the old size */ }
                        break;
                    default: break;
                }
            }
            for (XmppMultiUserChat o : room.occupants.keySet()) fireState(o, room);
        }
    }

    /** The room's state; an error when there is no such room. */
    public void getRoomInfo() {
        synchronized (Server.INSTANCE) {
            Room room = room();
            if (room == null) error(Xmppmultiuserchat.Error_RoomNotFound, "No room " + roomJid); else fireState(this, room);
        }
    }

    /**
     * Everybody with the given affiliation (one of the Affiliation_ codes), each with their own;
     * the admin list carries the owners too, who administer the room as well.
     */
    public void requestList(int affiliation) {
        synchronized (Server.INSTANCE) {
            Room room = room();
            if (room == null || !joined()) { error(Xmppmultiuserchat.Error_NotJoined, "Not in " + roomJid); return; }
            List<Xmppmultiuserchat.ParticipantState> items = new ArrayList<>();
            for (Map.Entry<String, Integer> a : room.affiliations.entrySet()) {
                if (a.getValue() == affiliation || affiliation == Xmppmultiuserchat.Affiliation_Admin && a.getValue() == Xmppmultiuserchat.Affiliation_Owner) {
                    items.add(new Xmppmultiuserchat.ParticipantState(a.getKey(), "", a.getValue(), false, false, false));
                }
            }
            XmppMultiUserChatEvents.MultiUserChatListRequestedEvent e = new XmppMultiUserChatEvents.MultiUserChatListRequestedEvent(affiliation, items);
            api.handlers.fire(h -> h.onMultiUserChatListRequested(this, e));
        }
    }

    /** Returns the message handle, or -1 when not in the room. */
    public int sendMessage(String plain, String html) {
        synchronized (Server.INSTANCE) {
            Room room = room();
            if (room == null || !joined()) return -1;
            int message = SipPhone.nextHandle();
            String messageId = UUID.randomUUID().toString();
            XmppMultiUserChatEvents.MultiUserChatNewMessageEvent m = new XmppMultiUserChatEvents.MultiUserChatNewMessageEvent(
                    messageId, room.jid + "/" + nick, nick, plain == null ? "" : plain, html == null ? "" : html, System.currentTimeMillis());
            room.history.add(m);
            while (room.history.size() > Math.max(room.maxHistory, 0)) room.history.remove(0);
            XmppMultiUserChatEvents.SendMessageSuccessEvent ok = new XmppMultiUserChatEvents.SendMessageSuccessEvent(message, messageId);
            api.handlers.fire(h -> h.onSendMessageSuccess(this, ok));
            for (XmppMultiUserChat o : room.occupants.keySet()) o.api.handlers.fire(h -> h.onMultiUserChatNewMessage(o, m));
            return message;
        }
    }

    /** Typing while idleSeconds reaches refreshSeconds (15, 15); (15, 1) means stopped. */
    public void setIsComposingMessage(int refreshSeconds, int idleSeconds) {
        synchronized (Server.INSTANCE) {
            Room room = room();
            if (room == null || !joined()) return;
            int state = refreshSeconds > 0 && idleSeconds >= refreshSeconds ? Xmppmultiuserchat.ChatState_Composing : Xmppmultiuserchat.ChatState_Active;
            for (XmppMultiUserChat o : room.occupants.keySet()) {
                if (o == this) continue;
                XmppMultiUserChatEvents.ParticipantChatStateEvent e = new XmppMultiUserChatEvents.ParticipantChatStateEvent(room.jid + "/" + nick, state);
                o.api.handlers.fire(h -> h.onParticipantChatStateReceived(o, e));
            }
        }
    }

    private Xmppmultiuserchat.ParticipantState participant(Room room, boolean removed) {
        int aff = room.affiliation(me());
        return new Xmppmultiuserchat.ParticipantState(room.anonymousMode == 0 ? me() : "", nick, aff,
                aff == Xmppmultiuserchat.Affiliation_Outcast, false, removed);
    }

    private static void fireState(XmppMultiUserChat to, Room room) {
        Xmppmultiuserchat.XmppMultiUserChatRoomState s = new Xmppmultiuserchat.XmppMultiUserChatRoomState();
        s.setName(room.name); s.setCreation(room.creation); s.setDescription(room.description); s.setSubject(room.subject);
        s.setReady(room.occupants.containsKey(to)); s.setCreatedBySelf(room.creatorJid.equals(to.me()));
        s.setPersistent(room.persistent); s.setPublic(room.isPublic); s.setOpen(!room.membersOnly); s.setModerated(room.moderated);
        s.setAnonymousMode(room.anonymousMode);
        XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent e = new XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent(s);
        to.api.handlers.fire(h -> h.onMultiUserChatRoomStateChanged(to, e));
    }

    private void error(int type, String text) {
        XmppMultiUserChatEvents.MultiUserChatErrorEvent e = new XmppMultiUserChatEvents.MultiUserChatErrorEvent(type, text);
        api.handlers.fire(h -> h.onMultiUserChatError(this, e));
    }

    @Override public String toString() { return "XmppMultiUserChat[" + handle + " " + roomJid + " as " + nick + "]"; }
}
