// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one file transfer (outgoing or incoming).
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppfiletransfer;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * start() offers the items to the recipient. A recipient connected here gets an incoming transfer;
 * its acceptItem() copies the file a round trip later (progress and completion reach both sides), rejectItem() and
 * cancelItem() end the item on both sides. Any other recipient cannot be reached: the items end
 * with a bad connection. A file that does not exist ends as a bad file. The transfer ends once
 * every item has ended.
 */
public class XmppFileTransfer {
    private final int handle = SipPhone.nextHandle();
    private final XmppApiFileTransfer api;
    private final boolean incoming;
    final Map<Integer, XmppFileTransferItem> items = new LinkedHashMap<>();
    private String remote = "";
    private boolean started, ended;
    XmppFileTransfer peer;

    XmppFileTransfer(XmppApiFileTransfer api, boolean incoming) {
        this.api = api;
        this.incoming = incoming;
    }

    public int handle() { return handle; }
    public XmppApiFileTransfer getApi() { return api; }

    public void addParticipant(String jid) { if (!incoming) remote = Server.key(jid); }

    public XmppFileTransferItem newXmppFileTransferItem(File file) {
        synchronized (Server.INSTANCE) {
            XmppFileTransferItem item = new XmppFileTransferItem(this, file, file.getName(), file.length());
            items.put(item.handle(), item);
            return item;
        }
    }

    public XmppFileTransferItem getXmppFileTransferItem(int itemHandle) {
        synchronized (Server.INSTANCE) { return items.get(itemHandle); }
    }

    public void start() {
        synchronized (Server.INSTANCE) {
            if (incoming || started) return;
            started = true;
            announce(Xmppfiletransfer.FileTransferType_Outgoing, remote, "");
            XmppAccount receiver = api.getAccount().isConnected() ? Server.INSTANCE.xmppAccounts.get(remote) : null;
            List<XmppFileTransferItem> offered = new ArrayList<>();
            for (XmppFileTransferItem item : items.values()) {
                if (!item.source.isFile()) item.finish(Xmppfiletransfer.EndReason_BadFile);
                else if (receiver == null) item.finish(Xmppfiletransfer.EndReason_BadConnection);
                else offered.add(item);
            }
            if (offered.isEmpty()) { endIfDone(); return; }
            XmppFileTransfer in = new XmppFileTransfer(receiver.fileTransferApi(), true);
            in.remote = api.getAccount().getBareJid();
            in.peer = this;
            peer = in;
            for (XmppFileTransferItem item : offered) {
                XmppFileTransferItem mirror = new XmppFileTransferItem(in, item.source, item.name, item.size);
                mirror.peer = item;
                item.peer = mirror;
                in.items.put(mirror.handle(), mirror);
            }
            in.started = true;
            in.announce(Xmppfiletransfer.FileTransferType_Incoming, in.remote, api.getAccount().getSettings().getUsername());
        }
    }

    private void announce(int type, String address, String name) {
        List<Xmppfiletransfer.FileItem> list = new ArrayList<>();
        for (XmppFileTransferItem i : items.values()) list.add(new Xmppfiletransfer.FileItem(i.handle(), i.name, i.size));
        XmppFileTransferEvents.NewFileTransferEvent e = new XmppFileTransferEvents.NewFileTransferEvent(type, address, name, list);
        api.handlers.fire(h -> h.onNewFileTransferEvent(this, e));
    }

    /** Incoming: takes the transfer; items still undecided keep waiting for acceptItem/rejectItem. */
    public void accept() { synchronized (Server.INSTANCE) { endIfDone(); } }

    /** Incoming: refuses every item not yet decided. */
    public void reject() {
        synchronized (Server.INSTANCE) {
            for (XmppFileTransferItem item : new ArrayList<>(items.values())) if (!item.isEnded()) item.rejectItem();
        }
    }

    /** Cancels every item still open, on both sides. */
    public void end() {
        synchronized (Server.INSTANCE) {
            for (XmppFileTransferItem item : new ArrayList<>(items.values())) if (!item.isEnded()) item.cancelItem(null, 0);
            endIfDone();
        }
    }

    void endIfDone() {
        if (ended || !started) return;
        int reason = Xmppfiletransfer.EndReason_Complete;
        for (XmppFileTransferItem item : items.values()) {
            if (!item.isEnded()) return;
            if (item.endReason() != Xmppfiletransfer.EndReason_Complete) reason = item.endReason();
        }
        ended = true;
        XmppFileTransferEvents.FileTransferEndedEvent e = new XmppFileTransferEvents.FileTransferEndedEvent(reason);
        api.handlers.fire(h -> h.onFileTransferEndedEvent(this, e));
    }

    void fireProgress(int itemHandle, int percent) {
        XmppFileTransferEvents.FileTransferItemProgressEvent e = new XmppFileTransferEvents.FileTransferItemProgressEvent(itemHandle, percent);
        api.handlers.fire(h -> h.onFileTransferItemProgressEvent(this, e));
    }

    void fireItemEnded(int itemHandle, int reason) {
        XmppFileTransferEvents.FileTransferItemEndedEvent e = new XmppFileTransferEvents.FileTransferItemEndedEvent(itemHandle, reason);
        api.handlers.fire(h -> h.onFileTransferItemEndedEvent(this, e));
    }

    void fireError(String text) {
        XmppFileTransferEvents.ErrorEvent e = new XmppFileTransferEvents.ErrorEvent(text);
        api.handlers.fire(h -> h.onErrorEvent(this, e));
    }

    @Override public String toString() { return "XmppFileTransfer[" + handle + (incoming ? " from " : " to ") + remote + "]"; }
}
