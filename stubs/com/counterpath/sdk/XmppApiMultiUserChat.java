// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: chat rooms of one XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppMultiUserChatHandler;
import com.counterpath.sdk.pb.Xmppmultiuserchat;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import java.util.ArrayList;
import java.util.List;

public class XmppApiMultiUserChat {
    private final XmppAccount account;
    final HandlerList<XmppMultiUserChatHandler> handlers = new HandlerList<>();
    final List<XmppMultiUserChat> chats = new ArrayList<>();

    XmppApiMultiUserChat(XmppAccount account) { this.account = account; }

    public static XmppApiMultiUserChat get(XmppAccount account) { return account == null ? null : account.multiUserChatApi(); }

    public XmppAccount getAccount() { return account; }
    public List<XmppMultiUserChatHandler> getHandlers() { return handlers.view(); }
    public void addHandler(XmppMultiUserChatHandler h) {
        handlers.add(h);
        if (account.isConnected()) { XmppMultiUserChat none = new XmppMultiUserChat(this, ""); SipPhone.post(() -> h.onServiceAvailability(none, serviceEvent())); }
    }

    /**
     * Once connected, the server's conference service is announced (as service discovery finds it),
     * also to a handler added later; the event comes with a chat of no room.
     */
    void connected() { XmppMultiUserChat none = new XmppMultiUserChat(this, ""); handlers.fire(h -> h.onServiceAvailability(none, serviceEvent())); }

    private XmppMultiUserChatEvents.ServiceAvailabilityEvent serviceEvent() {
        return new XmppMultiUserChatEvents.ServiceAvailabilityEvent(true, XmppMultiUserChat.serviceOf(account));
    }
    public void removeHandler(XmppMultiUserChatHandler h) { handlers.remove(h); }

    /** A room by JID; "" makes a new room, named when it is joined. */
    public XmppMultiUserChat createChat(String roomJid) {
        synchronized (Server.INSTANCE) {
            XmppMultiUserChat chat = new XmppMultiUserChat(this, Server.key(roomJid));
            chats.add(chat);
            return chat;
        }
    }

    /** The public rooms of this account's conference service; also sent to onRoomListRetrieved. */
    public List<Xmppmultiuserchat.RoomListItem> getRoomList() {
        synchronized (Server.INSTANCE) {
            List<Xmppmultiuserchat.RoomListItem> list = new ArrayList<>();
            String service = "@" + XmppMultiUserChat.serviceOf(account);
            for (XmppMultiUserChat.Room room : Server.INSTANCE.rooms.values()) {
                if (room.isPublic && room.jid.endsWith(service)) list.add(new Xmppmultiuserchat.RoomListItem(room.jid, room.name));
            }
            XmppMultiUserChatEvents.RoomListRetrievedEvent e = new XmppMultiUserChatEvents.RoomListRetrievedEvent(list);
            handlers.fire(h -> h.onRoomListRetrieved(account, e));
            return list;
        }
    }

    /** The account went offline: it leaves every room it is in. */
    void accountDisconnected() {
        for (XmppMultiUserChat chat : new ArrayList<>(chats)) chat.leaveRoom("disconnected");
    }
}
