// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: file transfers of one XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppFileTransferHandler;
import java.util.List;

public class XmppApiFileTransfer {
    private final XmppAccount account;
    final HandlerList<XmppFileTransferHandler> handlers = new HandlerList<>();

    XmppApiFileTransfer(XmppAccount account) { this.account = account; }

    public static XmppApiFileTransfer get(XmppAccount account) { return account == null ? null : account.fileTransferApi(); }

    public XmppAccount getAccount() { return account; }
    public List<XmppFileTransferHandler> getHandlers() { return handlers.view(); }
    public void addHandler(XmppFileTransferHandler h) { handlers.add(h); }
    public void removeHandler(XmppFileTransferHandler h) { handlers.remove(h); }

    public XmppFileTransfer newXmppFileTransfer() { return new XmppFileTransfer(this, false); }
}
