// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP vCard events.
package com.counterpath.sdk.pb;

public final class Xmppvcard {
    private Xmppvcard() {}

    public static final class XmppVCardEvents {
        private XmppVCardEvents() {}

        public static class VCardFetchedEvent {
            private final String jid, fullName;
            public VCardFetchedEvent(String jid, String fullName) { this.jid = jid; this.fullName = fullName; }
            public String getJid() { return jid; }
            public String getFullName() { return fullName; }
        }

        public static class VCardOperationResultEvent {
            private final boolean success;
            private final String jid;
            public VCardOperationResultEvent(String jid, boolean success) { this.jid = jid; this.success = success; }
            public String getJid() { return jid; }
            public boolean getSuccess() { return success; }
        }

        public static class ErrorEvent {
            private final String errorText;
            public ErrorEvent(String errorText) { this.errorText = errorText; }
            public String getErrorText() { return errorText; }
        }
    }
}
