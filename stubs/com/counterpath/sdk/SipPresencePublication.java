// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: publishing one's own presence to the presence server.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Presence.PresenceEvents;

/** publish() succeeds while the account is registered and fails with 403 otherwise. */
public class SipPresencePublication {
    private final SipPresenceApi api;
    private final int refreshSeconds;
    private Integer published;

    SipPresencePublication(SipPresenceApi api, int refreshSeconds) {
        this.api = api;
        this.refreshSeconds = refreshSeconds;
    }

    public int getRefreshSeconds() { return refreshSeconds; }

    public void publish(int status, String note) {
        synchronized (Server.INSTANCE) {
            if (!api.getAccount().isRegistered()) {
                PresenceEvents.PresencePublicationFailureEvent e = new PresenceEvents.PresencePublicationFailureEvent(403);
                api.publicationHandlers.fire(h -> h.onPublicationFailure(this, e));
                return;
            }
            published = status;
            PresenceEvents.PresencePublicationSuccessEvent e = new PresenceEvents.PresencePublicationSuccessEvent(status);
            api.publicationHandlers.fire(h -> h.onPublicationSuccess(this, e));
        }
    }

    public void end() {
        synchronized (Server.INSTANCE) {
            if (published == null) return;
            PresenceEvents.PresencePublicationRemoveEvent e = new PresenceEvents.PresencePublicationRemoveEvent(published);
            published = null;
            api.publicationHandlers.fire(h -> h.onPublicationRemove(this, e));
        }
    }
}
