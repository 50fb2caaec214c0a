// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: SIP presence subscription callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipPresenceSubscription;
import com.counterpath.sdk.pb.Presence.PresenceEvents;

public interface SipPresenceSubscriptionHandler {
    void onIncomingPresenceStatusEvent(SipPresenceSubscription subscription, PresenceEvents.IncomingPresenceStatusEvent event);
    void onNewPresenceSubscriptionEvent(SipPresenceSubscription subscription, PresenceEvents.NewPresenceSubscriptionEvent event);
    void onPresenceSubscriptionEndedEvent(SipPresenceSubscription subscription, PresenceEvents.PresenceSubscriptionEndedEvent event);
    void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription subscription, PresenceEvents.PresenceSubscriptionStateChangedEvent event);
    void onPresenceReadyToSendEvent(SipPresenceSubscription subscription, PresenceEvents.PresenceReadyToSendEvent event);
}
