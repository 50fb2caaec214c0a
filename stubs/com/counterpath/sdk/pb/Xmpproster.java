// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP roster items and events.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Xmpproster {
    private Xmpproster() {}

    public static class RosterItem {
        private final String address, displayName;
        public RosterItem(String address, String displayName) { this.address = address; this.displayName = displayName; }
        public String getAddress() { return address; }
        public String getDisplayName() { return displayName; }
    }

    public static final class XmppRosterEvents {
        private XmppRosterEvents() {}

        public static class XmppRosterUpdateEvent {
            private final boolean fullUpdate;
            private final List<RosterItem> added, removed;
            public XmppRosterUpdateEvent(boolean full, List<RosterItem> added, List<RosterItem> removed) {
                fullUpdate = full; this.added = Collections.unmodifiableList(new ArrayList<>(added)); this.removed = Collections.unmodifiableList(new ArrayList<>(removed));
            }
            public boolean getFullUpdate() { return fullUpdate; }
            public List<RosterItem> getItemsAddedList() { return added; }
            public List<RosterItem> getItemsRemovedList() { return removed; }
        }

        /** Roster events about one remote address. */
        public static class AddressEvent {
            private final String address, text;
            public AddressEvent(String address, String text) { this.address = address; this.text = text; }
            public String getAddress() { return address; }
            public String getText() { return text; }
        }
        public static class XmppRosterSubscriptionRequestEvent extends AddressEvent { public XmppRosterSubscriptionRequestEvent(String a, String t) { super(a, t); } }
        public static class XmppRosterUnsubscriptionRequestEvent extends AddressEvent { public XmppRosterUnsubscriptionRequestEvent(String a, String t) { super(a, t); } }
        /** A contact's presence: its note (the text) and its Xmpp.CannedPresence_* code. */
        public static class XmppRosterPresenceEvent extends AddressEvent {
            private final int cannedPresence;
            public XmppRosterPresenceEvent(String a, String t, int cannedPresence) { super(a, t); this.cannedPresence = cannedPresence; }
            public int getCannedPresence() { return cannedPresence; }
        }
        public static class XmppRosterErrorEvent extends AddressEvent { public XmppRosterErrorEvent(String a, String t) { super(a, t); } }
        public static class XmppRosterUpdateFailedEvent extends AddressEvent { public XmppRosterUpdateFailedEvent(String a, String t) { super(a, t); } }
    }
}
