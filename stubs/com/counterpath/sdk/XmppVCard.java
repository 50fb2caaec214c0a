// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: vCard requests of one XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents;

/** A vCard is known for accounts connected here (their user name is the full name); others are not found. */
public class XmppVCard {
    private final XmppApiVCard api;

    XmppVCard(XmppApiVCard api) { this.api = api; }

    public XmppApiVCard getApi() { return api; }

    public void fetchVCard(String jid) {
        synchronized (Server.INSTANCE) {
            XmppAccount who = Server.INSTANCE.xmppAccounts.get(Server.key(jid));
            if (who == null) {
                XmppVCardEvents.ErrorEvent e = new XmppVCardEvents.ErrorEvent("item-not-found: " + jid);
                api.handlers.fire(h -> h.onError(this, e));
            } else {
                XmppVCardEvents.VCardFetchedEvent e = new XmppVCardEvents.VCardFetchedEvent(who.getBareJid(), who.getSettings().getUsername());
                api.handlers.fire(h -> h.onVCardFetched(this, e));
            }
        }
    }
}
