// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one push-to-talk session.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.PushToTalk;
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents;
import com.counterpath.sdk.pb.nano.Pushtotalk;
import java.util.ArrayList;
import java.util.List;

/**
 * start() calls every reachable service that subscribes to the channel, or that holds one of the
 * recipients' identities; each gets an incoming call. The caller goes Initiated, then Active once
 * somebody accepts (a channel nobody listens to is Active at once; recipients nobody holds are an
 * error). One party talks at a time. end() ends the session; a caller ending ends every callee.
 */
public class CpPushToTalk {
    private final int handle = SipPhone.nextHandle();
    private final CpPushToTalkApi.Service service;
    private final boolean incoming;
    private String channel;
    private final List<Pushtotalk.PttIdentity> recipients = new ArrayList<>();
    private final List<CpPushToTalk> callees = new ArrayList<>();
    private CpPushToTalk caller;
    private int state = PushToTalk.PttSessionState_Idle;
    private int connected;

    CpPushToTalk(CpPushToTalkApi.Service service, boolean incoming, String channel) {
        this.service = service;
        this.incoming = incoming;
        this.channel = channel;
    }

    /** 0 is never a valid handle. */
    public int handle() { return handle; }

    public void setChannel(String channelId) { synchronized (Server.INSTANCE) { if (!incoming) channel = channelId == null ? "" : channelId; } }

    public void addRecipient(Pushtotalk.PttIdentity identity) { synchronized (Server.INSTANCE) { if (!incoming) recipients.add(identity.copy()); } }

    public void start() {
        synchronized (Server.INSTANCE) {
            if (incoming || state != PushToTalk.PttSessionState_Idle) return;
            if (!service.running()) { error(PushToTalk.PttSessionError_ServiceNotStarted); return; }
            if (channel.isEmpty() && recipients.isEmpty()) { error(PushToTalk.PttSessionError_NoRecipients); return; }
            service.sessions.add(this);
            setState(PushToTalk.PttSessionState_Initiated);
            for (CpPushToTalkApi.Service peer : service.peers()) {
                boolean wanted = channel.isEmpty()
                        ? recipients.stream().anyMatch(peer::hasIdentity)
                        : peer.channels.contains(channel);
                if (wanted) ring(peer);
            }
            if (callees.isEmpty()) {
                if (channel.isEmpty()) { error(PushToTalk.PttSessionError_NotConnected); finish(); }
                else setState(PushToTalk.PttSessionState_Active);
            }
        }
    }

    /**
     * This stub's ring sends nothing over a network. It only creates the callee's session object
     * on a service in the same process, links it to this caller and fires that service's
     * incoming-call event. The SDK instead reaches the remote endpoint over the network.
     */
    private void ring(CpPushToTalkApi.Service peer) {
        CpPushToTalk in = new CpPushToTalk(peer, true, channel);
        in.caller = this;
        in.state = PushToTalk.PttSessionState_Initiated;
        peer.sessions.add(in);
        callees.add(in);
        Pushtotalk.PttIncomingCallEvent nano = new Pushtotalk.PttIncomingCallEvent();
        nano.channelId = channel;
        nano.callerIdentity = service.identity();
        nano.currentState = in.state;
        PushToTalkEvents.PttIncomingCallEvent e = new PushToTalkEvents.PttIncomingCallEvent(nano);
        peer.api.handlers.fire(h -> h.onPttIncomingCall(in, e));
    }

    public void accept() {
        synchronized (Server.INSTANCE) {
            if (!incoming || state != PushToTalk.PttSessionState_Initiated) return;
            setState(PushToTalk.PttSessionState_Active);
            caller.connected++;
            caller.setState(caller.state == PushToTalk.PttSessionState_Initiated ? PushToTalk.PttSessionState_Active : caller.state, true);
        }
    }

    public void reject() {
        synchronized (Server.INSTANCE) {
            if (incoming && state == PushToTalk.PttSessionState_Initiated) end();
        }
    }

    public void startTalkSpurt() {
        synchronized (Server.INSTANCE) {
            if (state != PushToTalk.PttSessionState_Active) return;
            CpPushToTalk root = incoming ? caller : this;
            boolean busy = root.state == PushToTalk.PttSessionState_Talking
                    || root.callees.stream().anyMatch(c -> c.state == PushToTalk.PttSessionState_Talking);
            if (busy) { error(PushToTalk.PttSessionError_ChannelBusy); return; }
            setState(PushToTalk.PttSessionState_Talking);
        }
    }

    public void endTalkSpurt() {
        synchronized (Server.INSTANCE) {
            if (state == PushToTalk.PttSessionState_Talking) setState(PushToTalk.PttSessionState_Active);
        }
    }

    public void end() {
        synchronized (Server.INSTANCE) {
            if (state == PushToTalk.PttSessionState_Idle || state == PushToTalk.PttSessionState_Ending) return;
            if (incoming) {
                caller.callees.remove(this);
                if (state != PushToTalk.PttSessionState_Initiated) caller.connected--;
                finish();
                boolean direct = caller.channel.isEmpty();
                if (direct && caller.callees.isEmpty()) caller.finish(); else caller.setState(caller.state, true);
            } else {
                for (CpPushToTalk c : new ArrayList<>(callees)) c.finish();
                callees.clear();
                connected = 0;
                finish();
            }
        }
    }

    private void finish() {
        if (state == PushToTalk.PttSessionState_Idle) return;
        setState(PushToTalk.PttSessionState_Ending);
        setState(PushToTalk.PttSessionState_Idle);
        service.sessions.remove(this);
    }

    private void setState(int newState) { setState(newState, false); }

    /** force reports the counts even when the state itself did not change. */
    private void setState(int newState, boolean force) {
        if (state == newState && !force) return;
        int total = incoming ? 1 : callees.size();
        int conn = incoming ? (newState == PushToTalk.PttSessionState_Initiated ? 0 : 1) : connected;
        PushToTalkEvents.PttSessionStateChangedEvent e = new PushToTalkEvents.PttSessionStateChangedEvent(state, newState, conn, total, channel);
        state = newState;
        service.api.handlers.fire(h -> h.onPttSessionStateChanged(this, e));
    }

    private void error(int code) {
        PushToTalkEvents.PttSessionErrorEvent e = new PushToTalkEvents.PttSessionErrorEvent(code);
        service.api.handlers.fire(h -> h.onPttSessionError(this, e));
    }

    @Override public String toString() { return "CpPushToTalk[" + handle + " " + channel + "]"; }
}
