// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one-to-one chats of one XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppChatHandler;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;
import java.util.ArrayList;
import java.util.List;

public class XmppApiChat {
    private final XmppAccount account;
    final HandlerList<XmppChatHandler> handlers = new HandlerList<>();
    private final List<XmppChat> chats = new ArrayList<>();

    XmppApiChat(XmppAccount account) { this.account = account; }

    public static XmppApiChat get(XmppAccount account) { return account == null ? null : account.chatApi(); }

    public XmppAccount getAccount() { return account; }
    public List<XmppChatHandler> getHandlers() { return handlers.view(); }
    public void addHandler(XmppChatHandler h) { handlers.add(h); }
    public void removeHandler(XmppChatHandler h) { handlers.remove(h); }

    public XmppChat newChat() {
        synchronized (Server.INSTANCE) {
            XmppChat chat = new XmppChat(this, false);
            chats.add(chat);
            return chat;
        }
    }

    /** The open chat with remote, or a new incoming one announced to the handlers. */
    XmppChat chatWith(String remote) {
        for (XmppChat c : chats) if (c.isOpen() && c.getRemote().equals(remote)) return c;
        XmppChat chat = new XmppChat(this, true);
        chat.addParticipant(remote);
        chats.add(chat);
        XmppChatEvents.NewChatEvent e = new XmppChatEvents.NewChatEvent(remote);
        handlers.fire(h -> h.onNewChat(chat, e));
        return chat;
    }

    void closed(XmppChat chat) { chats.remove(chat); }
}
