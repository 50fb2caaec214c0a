// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one presence subscription, either watching someone (outgoing) or watched by someone (incoming).
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Presence;
import com.counterpath.sdk.pb.Presence.PresenceEvents;

/**
 * start() makes the subscription pending. When the watched address is an account registered on the
 * server, that account is offered an incoming subscription; its accept() activates both sides and
 * delivers the status, notify() delivers later statuses, reject() and end() end both sides. An
 * address nobody here holds stays pending.
 */
public class SipPresenceSubscription {
    private final int handle = SipPhone.nextHandle();
    private final SipPresenceApi api;
    private String remoteAddress = "";
    private SipPresenceSubscription peer;
    private final boolean incoming;
    private int state = Presence.SubscriptionState_NotStarted;
    private Presence.PresenceSubscriptionSettings settings = new Presence.PresenceSubscriptionSettings();

    SipPresenceSubscription(SipPresenceApi api, SipPresenceSubscription watcher) {
        this.api = api;
        this.incoming = watcher != null;
        if (watcher != null) {
            peer = watcher;
            remoteAddress = "sip:" + watcher.api.getAccount().getAddress();
        }
    }

    public SipPresenceApi getApi() { return api; }
    public int handle() { return handle; }

    public void applySubscriptionSettings(Presence.PresenceSubscriptionSettings settings) { this.settings = settings; }
    public int getExpiresSeconds() { return settings.getExpiresSeconds(); }

    public void addParticipant(String address) { if (!incoming) remoteAddress = address; }

    public void start() {
        synchronized (Server.INSTANCE) {
            if (incoming || state != Presence.SubscriptionState_NotStarted) return;
            setState(Presence.SubscriptionState_Pending);
            SipAccount target = Server.INSTANCE.sipAccounts.get(Server.key(remoteAddress));
            if (target != null && api.getAccount().isRegistered()) {
                SipPresenceSubscription in = new SipPresenceSubscription(target.presenceApi(), this);
                peer = in;
                in.state = Presence.SubscriptionState_Pending;
                PresenceEvents.NewPresenceSubscriptionEvent e = new PresenceEvents.NewPresenceSubscriptionEvent(Presence.SubscriptionType_Incoming, in.remoteAddress);
                in.api.subscriptionHandlers.fire(h -> h.onNewPresenceSubscriptionEvent(in, e));
            }
        }
    }

    /** Incoming only: lets the watcher in and sends it this status. */
    public void accept(int status, String note) {
        synchronized (Server.INSTANCE) {
            if (!incoming || state != Presence.SubscriptionState_Pending) return;
            setState(Presence.SubscriptionState_Active);
            peer.setState(Presence.SubscriptionState_Active);
            send(status, note);
        }
    }

    /** Incoming only: refuses the watcher with a SIP status code. */
    public void reject(int sipStatusCode) {
        synchronized (Server.INSTANCE) {
            if (!incoming || state == Presence.SubscriptionState_Terminated) return;
            peer.terminate(Presence.EndReason_Rejected, sipStatusCode >= 500 ? 60 : 0);
            terminate(Presence.EndReason_Local, 0);
        }
    }

    /** Incoming only: sends a new status to an active watcher. */
    public void notify(int status, String note) {
        synchronized (Server.INSTANCE) {
            if (incoming && state == Presence.SubscriptionState_Active) send(status, note);
        }
    }

    public void end() {
        synchronized (Server.INSTANCE) {
            if (state == Presence.SubscriptionState_Terminated) return;
            if (peer != null) peer.terminate(Presence.EndReason_Remote, 0);
            terminate(Presence.EndReason_Local, 0);
        }
    }

    private void send(int status, String note) {
        String xml = Presence.toPidf("sip:" + api.getAccount().getAddress(), status, note);
        PresenceEvents.PresenceReadyToSendEvent ready = new PresenceEvents.PresenceReadyToSendEvent(xml);
        api.subscriptionHandlers.fire(h -> h.onPresenceReadyToSendEvent(this, ready));
        PresenceEvents.IncomingPresenceStatusEvent e = new PresenceEvents.IncomingPresenceStatusEvent(status, note == null ? "" : note, xml);
        SipPresenceSubscription watcher = peer;
        watcher.api.subscriptionHandlers.fire(h -> h.onIncomingPresenceStatusEvent(watcher, e));
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        PresenceEvents.PresenceSubscriptionStateChangedEvent e = new PresenceEvents.PresenceSubscriptionStateChangedEvent(newState);
        api.subscriptionHandlers.fire(h -> h.onPresenceSubscriptionStateChangedEvent(this, e));
    }

    private void terminate(int reason, int retrySeconds) {
        if (state == Presence.SubscriptionState_Terminated) return;
        setState(Presence.SubscriptionState_Terminated);
        PresenceEvents.PresenceSubscriptionEndedEvent e = new PresenceEvents.PresenceSubscriptionEndedEvent(reason, retrySeconds);
        api.subscriptionHandlers.fire(h -> h.onPresenceSubscriptionEndedEvent(this, e));
    }

    @Override public String toString() { return "SipPresenceSubscription[" + handle + (incoming ? " from " : " to ") + remoteAddress + "]"; }
}
