// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one file of a transfer.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppfiletransfer;
import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XmppFileTransferItem {
    private final int handle = SipPhone.nextHandle();
    private final XmppFileTransfer transfer;
    final File source;
    final String name;
    final long size;
    XmppFileTransferItem peer;
    private int endReason;

    XmppFileTransferItem(XmppFileTransfer transfer, File source, String name, long size) {
        this.transfer = transfer;
        this.source = source;
        this.name = name;
        this.size = size;
    }

    public int handle() { return handle; }
    boolean isEnded() { return endReason != 0; }
    int endReason() { return endReason; }

    /**
     * Incoming: receives the file into target, reporting progress to both sides. As over a network,
     * the data starts to arrive a round trip after the acceptance, not within this call.
     */
    public void acceptItem(File target) {
        // This stub copies the file locally on its own scheduler thread after a fixed 200 ms
        // delay, whereas the SDK receives the data over the network from the sender.
        NETWORK.schedule(() -> receive(target), ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
    }

    private static final long ROUND_TRIP_MS = 200;
    private static final ScheduledExecutorService NETWORK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "file-transfer network");
        t.setDaemon(true);
        return t;
    });

    private void receive(File target) {
        synchronized (Server.INSTANCE) {
            if (isEnded() || peer == null) return;
            long copied = 0;
            int lastPercent = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    copied += n;
                    int percent = size > 0 ? (int) Math.min(99, copied * 100 / size) : 0;
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        transfer.fireProgress(handle, percent);
                        peer.transfer.fireProgress(peer.handle, percent);
                    }
                }
            } catch (IOException e) {
                transfer.fireError("Cannot receive " + name + ": " + e.getMessage());
                finishBoth(Xmppfiletransfer.EndReason_Failed, Xmppfiletransfer.EndReason_Failed);
                return;
            }
            transfer.fireProgress(handle, 100);
            peer.transfer.fireProgress(peer.handle, 100);
        }
        // The end is confirmed a round trip after the last data.
        NETWORK.schedule(() -> {
            synchronized (Server.INSTANCE) { finishBoth(Xmppfiletransfer.EndReason_Complete, Xmppfiletransfer.EndReason_Complete); }
        }, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
    }

    /** Incoming: refuses this file. */
    public void rejectItem() {
        synchronized (Server.INSTANCE) {
            if (!isEnded()) finishBoth(Xmppfiletransfer.EndReason_LocalCancel, Xmppfiletransfer.EndReason_RemoteCancel);
        }
    }

    /** Stops this file on either side; the other side sees a remote cancel. */
    public void cancelItem(String reason, int code) {
        synchronized (Server.INSTANCE) {
            if (!isEnded()) finishBoth(Xmppfiletransfer.EndReason_LocalCancel, Xmppfiletransfer.EndReason_RemoteCancel);
        }
    }

    private void finishBoth(int here, int there) {
        finish(here);
        if (peer != null) peer.finish(there);
    }

    void finish(int reason) {
        if (isEnded()) return;
        endReason = reason;
        transfer.fireItemEnded(handle, reason);
        transfer.endIfDone();
    }
}
