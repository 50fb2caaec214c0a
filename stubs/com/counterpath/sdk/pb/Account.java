// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: SIP account data.
package com.counterpath.sdk.pb;

public final class Account {
    private Account() {}

    /** Account status codes, the same numbers the XMPP account reports. */
    public static final int AccountStatus_Registered = 1;
    public static final int AccountStatus_Failure = 2;
    public static final int AccountStatus_Unregistered = 3;
    public static final int AccountStatus_Registering = 4;
    public static final int AccountStatus_Unregistering = 5;

    /** A SIP header that is not one of the standard ones. */
    public static class SipHeader {
        private String header = "";
        private String value = "";
        public SipHeader() {}
        public SipHeader(String header, String value) { this.header = header; this.value = value; }
        public String getHeader() { return header; }
        public void setHeader(String header) { this.header = header; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
        @Override public String toString() { return header + ": " + value; }
    }

    public static class AccountSettings {
        private String username = "";
        private String domain = "";
        private String password = "";
        private String displayName = "";
        public String getUsername() { return username; }
        public void setUsername(String v) { username = v == null ? "" : v; }
        public String getDomain() { return domain; }
        public void setDomain(String v) { domain = v == null ? "" : v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v == null ? "" : v; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v == null ? "" : v; }
    }

    public static final class AccountEvents {
        private AccountEvents() {}

        public static class AccountStatusChangedEvent {
            private final int accountStatus;
            private final int signalingStatusCode;
            private final String signalingResponseText;
            public AccountStatusChangedEvent(int accountStatus, int signalingStatusCode, String signalingResponseText) {
                this.accountStatus = accountStatus;
                this.signalingStatusCode = signalingStatusCode;
                this.signalingResponseText = signalingResponseText;
            }
            public int getAccountStatus() { return accountStatus; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
            public String getSignalingResponseText() { return signalingResponseText; }
            @Override public String toString() {
                return "AccountStatusChangedEvent{status=" + accountStatus + ", code=" + signalingStatusCode + " " + signalingResponseText + "}";
            }
        }
    }
}
