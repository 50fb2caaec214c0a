// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP roster callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;

public interface XmppRosterHandler {
    void onXmppRosterUpdateEvent(XmppRoster roster, XmppRosterEvents.XmppRosterUpdateEvent event);
    void onXmppRosterSubscriptionRequestEvent(XmppRoster roster, XmppRosterEvents.XmppRosterSubscriptionRequestEvent event);
    void onXmppRosterPresenceEvent(XmppRoster roster, XmppRosterEvents.XmppRosterPresenceEvent event);
    void onXmppRosterErrorEvent(XmppRoster roster, XmppRosterEvents.XmppRosterErrorEvent event);
    void onXmppRosterUnsubscriptionRequestEvent(XmppRoster roster, XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent event);
    void onXmppRosterUpdateFailedEvent(XmppRoster roster, XmppRosterEvents.XmppRosterUpdateFailedEvent event);
}
