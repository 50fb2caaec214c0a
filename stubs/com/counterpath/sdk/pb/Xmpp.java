// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP account settings, codes and events.
package com.counterpath.sdk.pb;

public final class Xmpp {
    private Xmpp() {}

    public static final int AccountStatus_Connected = 1;
    public static final int AccountStatus_Failure = 2;
    public static final int AccountStatus_Disconnected = 3;
    public static final int AccountStatus_Connecting = 4;
    public static final int AccountStatus_Disconnecting = 5;

    public static final int Error_None = 1;
    public static final int Error_DnsError = 4;
    public static final int Error_HostNotFound = 5;
    public static final int Error_AlreadyEnabled = 7;
    public static final int Error_NotEnabled = 8;
    public static final int Error_NoSupportedAuth = 15;
    public static final int Error_AuthenticationFailed = 16;

    // The codes the app reads a contact's presence from (ImpsUtils.getXmppUIPresenceStatusFromSDKCannedStatus).
    public static final int CannedPresence_Available = 0;
    public static final int CannedPresence_Chat = 1;
    public static final int CannedPresence_Away = 2;
    public static final int CannedPresence_ExtendedAway = 3;
    public static final int CannedPresence_DoNotDisturb = 10;
    public static final int CannedPresence_Unavailable = 14;

    public static class XmppAccountSettings {
        private String username = "", domain = "", password = "", resource = "", proxy = "";
        private int port;
        private int ipVersion;
        public String getUsername() { return username; }
        public void setUsername(String v) { username = v == null ? "" : v; }
        public String getDomain() { return domain; }
        public void setDomain(String v) { domain = v == null ? "" : v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v == null ? "" : v; }
        public String getResource() { return resource; }
        public void setResource(String v) { resource = v == null ? "" : v; }
        public String getProxy() { return proxy; }
        public void setProxy(String v) { proxy = v == null ? "" : v; }
        public int getPort() { return port; }
        public void setPort(int v) { port = v; }
        /** 0 lets the SDK choose, other values name the IP version to use. */
        public int getIpVersion() { return ipVersion; }
        public void setIpVersion(int v) { ipVersion = v; }
    }

    public static final class XmppAccountEvents {
        private XmppAccountEvents() {}

        public static class XmppAccountStatusChangedEvent {
            private final int accountStatus, errorStatusCode;
            private final String errorText;
            public XmppAccountStatusChangedEvent(int status, int errorCode, String errorText) {
                accountStatus = status; errorStatusCode = errorCode; this.errorText = errorText;
            }
            public int getAccountStatus() { return accountStatus; }
            public int getErrorStatusCode() { return errorStatusCode; }
            public String getErrorText() { return errorText; }
        }

        public static class XmppErrorEvent {
            private final String errorText;
            public XmppErrorEvent(String errorText) { this.errorText = errorText; }
            public String getErrorText() { return errorText; }
        }

        public static class XmppLicensingErrorEvent {
            private final String errorText;
            public XmppLicensingErrorEvent(String errorText) { this.errorText = errorText; }
            public String getErrorText() { return errorText; }
        }
    }
}
