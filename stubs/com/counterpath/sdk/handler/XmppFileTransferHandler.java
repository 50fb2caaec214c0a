// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP file transfer callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppFileTransfer;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

public interface XmppFileTransferHandler {
    void onNewFileTransferEvent(XmppFileTransfer transfer, XmppFileTransferEvents.NewFileTransferEvent event);
    void onFileTransferEndedEvent(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferEndedEvent event);
    void onFileTransferItemEndedEvent(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferItemEndedEvent event);
    void onFileTransferItemProgressEvent(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferItemProgressEvent event);
    void onErrorEvent(XmppFileTransfer transfer, XmppFileTransferEvents.ErrorEvent event);
}
