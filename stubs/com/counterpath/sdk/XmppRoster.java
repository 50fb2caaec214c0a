// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one XMPP account's roster.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmpproster;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adding a contact that is a connected account here also asks that account to subscribe back and
 * tells its presence.
 */
public class XmppRoster {
    private final XmppApiRoster api;
    private final Map<String, Xmpproster.RosterItem> items = new LinkedHashMap<>();

    XmppRoster(XmppApiRoster api) { this.api = api; }

    public XmppApiRoster getApi() { return api; }

    public void addRosterItem(String jid, String displayName) {
        synchronized (Server.INSTANCE) {
            String key = Server.key(jid);
            if (!Server.isAddress(key)) {
                XmppRosterEvents.XmppRosterUpdateFailedEvent e = new XmppRosterEvents.XmppRosterUpdateFailedEvent(jid, "bad address");
                api.handlers.fire(h -> h.onXmppRosterUpdateFailedEvent(this, e));
                return;
            }
            Xmpproster.RosterItem item = new Xmpproster.RosterItem(key, displayName == null ? "" : displayName);
            items.put(key, item);
            XmppRosterEvents.XmppRosterUpdateEvent e = new XmppRosterEvents.XmppRosterUpdateEvent(false, Collections.singletonList(item), Collections.emptyList());
            api.handlers.fire(h -> h.onXmppRosterUpdateEvent(this, e));
            XmppAccount other = Server.INSTANCE.xmppAccounts.get(key);
            XmppRoster theirs = other == null ? null : other.roster().current();
            if (theirs != null) {
                XmppRosterEvents.XmppRosterSubscriptionRequestEvent r = new XmppRosterEvents.XmppRosterSubscriptionRequestEvent(api.getAccount().getBareJid(), "");
                theirs.api.handlers.fire(h -> h.onXmppRosterSubscriptionRequestEvent(theirs, r));
                presenceOf(other);
            }
        }
    }

    public void removeRosterItem(String jid) {
        synchronized (Server.INSTANCE) {
            Xmpproster.RosterItem item = items.remove(Server.key(jid));
            if (item == null) return;
            XmppRosterEvents.XmppRosterUpdateEvent e = new XmppRosterEvents.XmppRosterUpdateEvent(false, Collections.emptyList(), Collections.singletonList(item));
            api.handlers.fire(h -> h.onXmppRosterUpdateEvent(this, e));
        }
    }

    boolean contains(String bareJid) { return items.containsKey(bareJid); }

    void sendAll() {
        XmppRosterEvents.XmppRosterUpdateEvent e = new XmppRosterEvents.XmppRosterUpdateEvent(true, new ArrayList<>(items.values()), Collections.emptyList());
        api.handlers.fire(h -> h.onXmppRosterUpdateEvent(this, e));
    }

    /** Tells of who's presence as it publishes it while connected, and as unavailable (no note) otherwise. */
    void presenceOf(XmppAccount who) {
        boolean on = who.isConnected();
        XmppRosterEvents.XmppRosterPresenceEvent e = new XmppRosterEvents.XmppRosterPresenceEvent(who.getBareJid(),
                on ? who.getPresenceNote() : "", on ? who.getCannedPresence() : Xmpp.CannedPresence_Unavailable);
        api.handlers.fire(h -> h.onXmppRosterPresenceEvent(this, e));
    }
}
