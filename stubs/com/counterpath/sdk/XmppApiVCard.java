// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: the vCard API of one XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppVCardHandler;

public class XmppApiVCard {
    private final XmppAccount account;
    final HandlerList<XmppVCardHandler> handlers = new HandlerList<>();

    XmppApiVCard(XmppAccount account) { this.account = account; }

    public static XmppApiVCard get(XmppAccount account) { return account == null ? null : account.vCardApi(); }

    public XmppAccount getAccount() { return account; }
    public void addHandler(XmppVCardHandler h) { handlers.add(h); }
    public void removeHandler(XmppVCardHandler h) { handlers.remove(h); }

    public XmppVCard newVCard() { return new XmppVCard(this); }
}
