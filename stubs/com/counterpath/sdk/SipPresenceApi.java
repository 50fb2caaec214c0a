// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: SIP presence (SUBSCRIBE/NOTIFY and PUBLISH).
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipPresencePublicationHandler;
import com.counterpath.sdk.handler.SipPresenceSubscriptionHandler;

public class SipPresenceApi {
    private final SipAccount account;
    final HandlerList<SipPresenceSubscriptionHandler> subscriptionHandlers = new HandlerList<>();
    final HandlerList<SipPresencePublicationHandler> publicationHandlers = new HandlerList<>();

    SipPresenceApi(SipAccount account) { this.account = account; }

    public static SipPresenceApi get(SipAccount account) { return account == null ? null : account.presenceApi(); }

    public SipAccount getAccount() { return account; }

    /** An outgoing subscription: add the watched address, then start(). */
    public SipPresenceSubscription createSubscription() { return new SipPresenceSubscription(this, null); }

    public SipPresencePublication createPublication(int refreshSeconds) { return new SipPresencePublication(this, refreshSeconds); }

    public void addPublicationHandler(SipPresencePublicationHandler h) { publicationHandlers.add(h); }
    public void removePublicationHandler(SipPresencePublicationHandler h) { publicationHandlers.remove(h); }
    public void addSubscriptionHandler(SipPresenceSubscriptionHandler h) { subscriptionHandlers.add(h); }
    public void removeSubscriptionHandler(SipPresenceSubscriptionHandler h) { subscriptionHandlers.remove(h); }
}
