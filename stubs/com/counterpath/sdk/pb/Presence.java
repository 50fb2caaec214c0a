// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: SIP presence settings and events.
package com.counterpath.sdk.pb;

public final class Presence {
    private Presence() {}

    public static final int PresenceStatus_Unknown = 0;
    public static final int PresenceStatus_Available = 1;
    public static final int PresenceStatus_Busy = 2;
    public static final int PresenceStatus_Away = 3;
    public static final int PresenceStatus_OnThePhone = 4;
    public static final int PresenceStatus_DoNotDisturb = 5;
    public static final int PresenceStatus_NotAvailable = 6;

    public static final int SubscriptionType_Incoming = 1300;
    public static final int SubscriptionType_Outgoing = 1310;

    public static final int SubscriptionState_NotStarted = 1400;
    public static final int SubscriptionState_Pending = 1410;
    public static final int SubscriptionState_Active = 1420;
    public static final int SubscriptionState_Terminated = 1430;

    public static final int EndReason_Local = 1500;
    public static final int EndReason_Remote = 1510;
    public static final int EndReason_Rejected = 1520;

    /** A PIDF document for a status and note, as the engine sends it. */
    public static String toPidf(String entity, int status, String note) {
        boolean open = status != PresenceStatus_Unknown && status != PresenceStatus_NotAvailable;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\""
                + escape(entity) + "\"><tuple id=\"t1\"><status><basic>" + (open ? "open" : "closed")
                + "</basic></status><note>" + escape(note) + "</note></tuple></presence>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static class PresenceSubscriptionSettings {
        private int expiresSeconds = 3600, minTimeBeforeResubscribeInSeconds, maxTimeBeforeResubscribeInSeconds;
        public int getExpiresSeconds() { return expiresSeconds; }
        public void setExpiresSeconds(int v) { expiresSeconds = v; }
        public int getMinTimeBeforeResubscribeInSeconds() { return minTimeBeforeResubscribeInSeconds; }
        public void setMinTimeBeforeResubscribeInSeconds(int v) { minTimeBeforeResubscribeInSeconds = v; }
        public int getMaxTimeBeforeResubscribeInSeconds() { return maxTimeBeforeResubscribeInSeconds; }
        public void setMaxTimeBeforeResubscribeInSeconds(int v) { maxTimeBeforeResubscribeInSeconds = v; }
    }

    public static class StatusUpdate {
        private final String note;
        public StatusUpdate(String note) { this.note = note; }
        public String getNote() { return note; }
    }

    public static final class PresenceEvents {
        private PresenceEvents() {}

        public static class IncomingPresenceStatusEvent {
            private final int status;
            private final StatusUpdate statusUpdate;
            private final String xml;
            public IncomingPresenceStatusEvent(int status, String note, String xml) { this.status = status; statusUpdate = new StatusUpdate(note); this.xml = xml; }
            public int getStatus() { return status; }
            public StatusUpdate getStatusUpdate() { return statusUpdate; }
            public String getXml() { return xml; }
        }

        public static class NewPresenceSubscriptionEvent {
            private final int subscriptionType;
            private final String remoteAddress;
            public NewPresenceSubscriptionEvent(int type, String remoteAddress) { subscriptionType = type; this.remoteAddress = remoteAddress; }
            public int getSubscriptionType() { return subscriptionType; }
            public String getRemoteAddress() { return remoteAddress; }
        }

        public static class PresenceSubscriptionEndedEvent {
            private final int endReason;
            private final int retryTime;
            public PresenceSubscriptionEndedEvent(int endReason, int retryTime) { this.endReason = endReason; this.retryTime = retryTime; }
            public int getEndReason() { return endReason; }
            public int getRetryTime() { return retryTime; }
        }

        public static class PresenceSubscriptionStateChangedEvent {
            private final int subscriptionState;
            public PresenceSubscriptionStateChangedEvent(int state) { subscriptionState = state; }
            public int getSubscriptionState() { return subscriptionState; }
        }

        public static class PresenceReadyToSendEvent {
            private final String xml;
            public PresenceReadyToSendEvent(String xml) { this.xml = xml; }
            public String getXml() { return xml; }
        }

        public static class PresencePublicationSuccessEvent {
            private final int status;
            public PresencePublicationSuccessEvent(int status) { this.status = status; }
            public int getStatus() { return status; }
            @Override public String toString() { return "PresencePublicationSuccessEvent{status=" + status + "}"; }
        }

        public static class PresencePublicationFailureEvent {
            private final int reason;
            public PresencePublicationFailureEvent(int reason) { this.reason = reason; }
            public int getReason() { return reason; }
        }

        public static class PresencePublicationRemoveEvent {
            private final int lastStatus;
            public PresencePublicationRemoveEvent(int lastStatus) { this.lastStatus = lastStatus; }
            public int getLastStatus() { return lastStatus; }
            @Override public String toString() { return "PresencePublicationRemoveEvent{lastStatus=" + lastStatus + "}"; }
        }
    }
}
