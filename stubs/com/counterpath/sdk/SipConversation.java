// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one call.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Conversation;
import com.counterpath.sdk.pb.Conversation.ConversationEvents;

/**
 * start() goes to trying. A callee that is an account registered on the server gets an incoming
 * call and the caller hears ringing until the callee accepts (connected) or rejects (ended). Any
 * other well-formed address rings and is answered by the far end; a malformed one ends at once
 * (not found). hold/unhold, a blind transfer and end() are reported to both sides. Each side may send
 * video (setVideo); once connected, a side hears whether its far side sends video (media changed)
 * and the DTMF digits the far side sends (sendDtmf).
 */
public class SipConversation {
    private final int handle = SipPhone.nextHandle();
    private final SipConversationApi api;
    private final boolean incoming;
    private String remoteAddress;
    private SipConversation peer;
    private int state = Conversation.ConversationState_None;
    private boolean everConnected;
    private boolean sendVideo;

    SipConversation(SipConversationApi api, boolean incoming, String remoteAddress) {
        this.api = api;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
    }

    public int handle() { return handle; }
    public SipConversationApi getApi() { return api; }
    public boolean isIncoming() { return incoming; }
    public String getRemoteAddress() { return remoteAddress; }
    public int getState() { synchronized (Server.INSTANCE) { return state; } }

    public void addParticipant(String address) { if (!incoming) remoteAddress = address; }

    /** This side sends video, or stops; a connected far side hears of it. */
    public void setVideo(boolean send) {
        synchronized (Server.INSTANCE) {
            sendVideo = send;
            if (peer != null && everConnected) peer.remoteVideo(send);
        }
    }

    /** Sends DTMF digits on a connected call; a far side with an account here hears them. */
    public void sendDtmf(String digits) {
        synchronized (Server.INSTANCE) {
            SipConversation far = peer;
            if (state != Conversation.ConversationState_Connected || far == null) return;
            far.api.handlers.fire(h -> h.onConversationDtmf(far, digits));
        }
    }

    private void remoteVideo(boolean on) {
        if (state == Conversation.ConversationState_Ended) return;
        ConversationEvents.ConversationMediaChangedEvent e = new ConversationEvents.ConversationMediaChangedEvent(on);
        api.handlers.fire(h -> h.onConversationMediaChanged(this, e));
    }

    public void start() {
        synchronized (Server.INSTANCE) {
            if (incoming || state != Conversation.ConversationState_None) return;
            setState(Conversation.ConversationState_LocalOriginated);
            String target = Server.key(remoteAddress);
            if (!api.getAccount().isRegistered() || !Server.isAddress(target) || target.equals(api.getAccount().getAddress())) {
                end(Conversation.EndReason_NotFound);
                return;
            }
            SipAccount callee = Server.INSTANCE.sipAccounts.get(target);
            setState(Conversation.ConversationState_RemoteRinging);
            if (callee == null) {
                setState(Conversation.ConversationState_Connected);
            } else {
                ring(callee.conversationApi(), "sip:" + api.getAccount().getAddress(), api.getAccount().getSettings().getDisplayName(), this);
            }
        }
    }

    /** Offers an incoming call on callee; caller is null when the far end (no account here) calls. */
    static SipConversation ring(SipConversationApi callee, String from, String fromName, SipConversation caller) {
        SipConversation in = new SipConversation(callee, true, from);
        in.peer = caller;
        if (caller != null) caller.peer = in;
        in.state = Conversation.ConversationState_RemoteOriginated;
        ConversationEvents.NewConversationEvent e = new ConversationEvents.NewConversationEvent(from, fromName == null ? "" : fromName, true,
                caller != null && caller.sendVideo);
        callee.handlers.fire(h -> h.onNewConversation(in, e));
        return in;
    }

    public void accept() {
        synchronized (Server.INSTANCE) {
            if (!incoming || state != Conversation.ConversationState_RemoteOriginated) return;
            setState(Conversation.ConversationState_Connected);
            if (peer != null) peer.setState(Conversation.ConversationState_Connected);
            if (peer != null && peer.sendVideo) remoteVideo(true);
            if (peer != null && sendVideo) peer.remoteVideo(true);
        }
    }

    public void reject() {
        synchronized (Server.INSTANCE) {
            if (!incoming || state != Conversation.ConversationState_RemoteOriginated) return;
            if (peer != null) peer.end(Conversation.EndReason_Rejected);
            end(Conversation.EndReason_Rejected);
        }
    }

    public void hold() {
        synchronized (Server.INSTANCE) {
            if (state != Conversation.ConversationState_Connected) return;
            setState(Conversation.ConversationState_LocalHold);
            if (peer != null) peer.setState(Conversation.ConversationState_RemoteHold);
        }
    }

    public void unhold() {
        synchronized (Server.INSTANCE) {
            if (state != Conversation.ConversationState_LocalHold) return;
            setState(Conversation.ConversationState_Connected);
            if (peer != null) peer.setState(Conversation.ConversationState_Connected);
        }
    }

    /** Blind transfer: the other party is sent to target and this call ends (a ringing call unanswered). */
    public void transfer(String target) {
        synchronized (Server.INSTANCE) {
            boolean ringing = incoming && state == Conversation.ConversationState_RemoteOriginated;
            if (state != Conversation.ConversationState_Connected && state != Conversation.ConversationState_LocalHold && !ringing) return;
            SipConversation other = peer;
            if (other != null) {
                SipConversation next = new SipConversation(other.api, false, target);
                ConversationEvents.NewConversationEvent e = new ConversationEvents.NewConversationEvent(target, "", false);
                other.api.handlers.fire(h -> h.onNewConversation(next, e));
                other.end(Conversation.EndReason_Transferred);
                next.start();
            } else {
                SipAccount callee = Server.INSTANCE.sipAccounts.get(Server.key(target));
                if (callee != null) ring(callee.conversationApi(), remoteAddress, "", null);
            }
            end(Conversation.EndReason_Transferred);
        }
    }

    public void end() {
        synchronized (Server.INSTANCE) {
            if (state == Conversation.ConversationState_Ended) return;
            if (peer != null) peer.end(Conversation.EndReason_RemoteHangup);
            end(Conversation.EndReason_LocalHangup);
        }
    }

    private void end(int reason) {
        if (state == Conversation.ConversationState_Ended) return;
        setState(Conversation.ConversationState_Ended);
        com.counterpath.sdk.pb.nano.Conversation.ConversationStatistics nano = new com.counterpath.sdk.pb.nano.Conversation.ConversationStatistics();
        nano.callQuality = everConnected ? Conversation.CallQuality_Good : Conversation.CallQuality_Unknown;
        ConversationEvents.ConversationEndedEvent e = new ConversationEvents.ConversationEndedEvent(reason, new Conversation.ConversationStatistics(nano));
        api.handlers.fire(h -> h.onConversationEnded(this, e));
    }

    private void setState(int newState) {
        if (state == newState) return;
        ConversationEvents.ConversationStateChangedEvent e = new ConversationEvents.ConversationStateChangedEvent(state, newState);
        state = newState;
        if (newState == Conversation.ConversationState_Connected) everConnected = true;
        api.handlers.fire(h -> h.onConversationStateChanged(this, e));
    }

    @Override public String toString() { return "SipConversation[" + handle + (incoming ? " from " : " to ") + remoteAddress + "]"; }
}
