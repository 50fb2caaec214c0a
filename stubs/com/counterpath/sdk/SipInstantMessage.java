// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one SIP instant message, sent or received.
package com.counterpath.sdk;

public class SipInstantMessage {
    private final int handle = SipPhone.nextHandle();
    private final SipInstantMessageApi api;
    private final String remote;
    private SipInstantMessage sender;
    private boolean answered;

    SipInstantMessage(SipInstantMessageApi api, String remote) {
        this.api = api;
        this.remote = remote;
    }

    public SipInstantMessageApi getApi() { return api; }
    public int handle() { return handle; }
    public String getRemoteAddress() { return remote; }

    void pairWith(SipInstantMessage outgoing) { sender = outgoing; }

    /** Takes a received message: the sender is told it arrived (200 OK). */
    public synchronized void acceptIncoming() {
        if (sender == null || answered) return;
        answered = true;
        sender.getApi().succeed(sender);
    }

    synchronized void refuseIfNotAccepted() {
        if (sender == null || answered) return;
        answered = true;
        sender.getApi().fail(sender, 488, "Not Acceptable Here");
    }

    @Override public String toString() { return "SipInstantMessage[" + handle + " " + remote + "]"; }
}
