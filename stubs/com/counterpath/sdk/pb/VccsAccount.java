// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: conference (VCCS) account data.
package com.counterpath.sdk.pb;

public final class VccsAccount {
    private VccsAccount() {}

    /** Where and as whom a conference account connects. */
    public static class AccountSettings {
        private String serverUrl = "", webSocketUrl = "", userName = "", password = "", displayName = "";
        public String getServerUrl() { return serverUrl; }
        public void setServerUrl(String v) { serverUrl = v == null ? "" : v; }
        public String getWebSocketUrl() { return webSocketUrl; }
        public void setWebSocketUrl(String v) { webSocketUrl = v == null ? "" : v; }
        public String getUserName() { return userName; }
        public void setUserName(String v) { userName = v == null ? "" : v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v == null ? "" : v; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v == null ? "" : v; }
    }

    /** A conference account changed state; newState is an Account.AccountStatus_ value. */
    public static class VccsAccountStateChangedEvent {
        private final int vccsAccountHandle, newState;
        public VccsAccountStateChangedEvent(int vccsAccountHandle, int newState) {
            this.vccsAccountHandle = vccsAccountHandle; this.newState = newState;
        }
        public int getVccsAccountHandle() { return vccsAccountHandle; }
        public int getNewState() { return newState; }
    }
}
