// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: SIP presence publication callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipPresencePublication;
import com.counterpath.sdk.pb.Presence.PresenceEvents;

public interface SipPresencePublicationHandler {
    void onPublicationSuccess(SipPresencePublication publication, PresenceEvents.PresencePublicationSuccessEvent event);
    void onPublicationFailure(SipPresencePublication publication, PresenceEvents.PresencePublicationFailureEvent event);
    void onPublicationRemove(SipPresencePublication publication, PresenceEvents.PresencePublicationRemoveEvent event);
}
