// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: the roster API of one XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppRosterHandler;

public class XmppApiRoster {
    private final XmppAccount account;
    final HandlerList<XmppRosterHandler> handlers = new HandlerList<>();
    private XmppRoster roster;

    XmppApiRoster(XmppAccount account) { this.account = account; }

    public static XmppApiRoster get(XmppAccount account) { return account == null ? null : account.roster(); }

    public XmppAccount getAccount() { return account; }
    public void addHandler(XmppRosterHandler h) { handlers.add(h); }
    public void removeHandler(XmppRosterHandler h) { handlers.remove(h); }

    public synchronized XmppRoster createRoster() { roster = new XmppRoster(this); return roster; }

    synchronized XmppRoster current() { return roster; }

    /** On connect the whole roster is sent. */
    void connected() {
        XmppRoster r = current();
        if (r != null) r.sendAll();
    }

    /** Tells every connected account that lists who in its roster about who's presence. */
    void presenceChanged(XmppAccount who) {
        for (XmppAccount other : Server.INSTANCE.xmppAccounts.values()) {
            XmppRoster r = other.roster().current();
            if (other != who && r != null && r.contains(who.getBareJid())) r.presenceOf(who);
        }
    }
}
