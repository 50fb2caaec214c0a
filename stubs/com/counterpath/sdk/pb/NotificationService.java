// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: notification channel settings and events.
package com.counterpath.sdk.pb;

public final class NotificationService {
    private NotificationService() {}

    public static final int ChannelState_Disconnected = 0;
    public static final int ChannelState_Connecting = 1;
    public static final int ChannelState_Connected = 2;

    public static class ChannelSettings {
        private AuthInfo authInfo = new AuthInfo();
        private BuildInfo buildInfo = new BuildInfo();
        private String deviceUUID = "";
        private WebSocketSettings webSocketSettings = new WebSocketSettings();
        private PushInfo pushInfo = new PushInfo();
        public AuthInfo getAuthInfo() { return authInfo; }
        public void setAuthInfo(AuthInfo v) { authInfo = v; }
        public BuildInfo getBuildInfo() { return buildInfo; }
        public void setBuildInfo(BuildInfo v) { buildInfo = v; }
        public String getDeviceUUID() { return deviceUUID; }
        public void setDeviceUUID(String v) { deviceUUID = v == null ? "" : v; }
        public WebSocketSettings getWebSocketSettings() { return webSocketSettings; }
        public void setWebSocketSettings(WebSocketSettings v) { webSocketSettings = v; }
        public PushInfo getPushInfo() { return pushInfo; }
        public void setPushInfo(PushInfo v) { pushInfo = v; }

        public static class AuthInfo {
            private String groupName = "", userName = "", password = "";
            public String getGroupName() { return groupName; }
            public void setGroupName(String v) { groupName = v == null ? "" : v; }
            public String getUserName() { return userName; }
            public void setUserName(String v) { userName = v == null ? "" : v; }
            public String getPassword() { return password; }
            public void setPassword(String v) { password = v == null ? "" : v; }
        }

        public static class BuildInfo {
            private String productCode = "", licenseKey = "", locale = "", applicationID = "";
            public String getProductCode() { return productCode; }
            public void setProductCode(String v) { productCode = v == null ? "" : v; }
            public String getLicenseKey() { return licenseKey; }
            public void setLicenseKey(String v) { licenseKey = v == null ? "" : v; }
            public String getLocale() { return locale; }
            public void setLocale(String v) { locale = v == null ? "" : v; }
            public String getApplicationID() { return applicationID; }
            public void setApplicationID(String v) { applicationID = v == null ? "" : v; }
        }

        public static class PushInfo {
            private int pushType;
            private String pushToken = "";
            public int getPushType() { return pushType; }
            public void setPushType(int v) { pushType = v; }
            public String getPushToken() { return pushToken; }
            public void setPushToken(String v) { pushToken = v == null ? "" : v; }
        }
    }

    public static final class NotificationHandlerEvents {
        private NotificationHandlerEvents() {}

        public static class OnNotificationEvent {
            private final String eventType, eventData;
            private final long eventDateMillis;
            public OnNotificationEvent(String type, String data, long dateMillis) { eventType = type; eventData = data; eventDateMillis = dateMillis; }
            public String getEventType() { return eventType; }
            public String getEventData() { return eventData; }
            public long getEventDateMillis() { return eventDateMillis; }
        }

        public static class OnChannelStateChangedEvent {
            private final int newState, oldState;
            public OnChannelStateChangedEvent(int newState, int oldState) { this.newState = newState; this.oldState = oldState; }
            public int getNewState() { return newState; }
            public int getOldState() { return oldState; }
        }

        public static class onErrorEvent {
            private final int errNum;
            private final String errorText;
            public onErrorEvent(int errNum, String text) { this.errNum = errNum; errorText = text; }
            public int getErrNum() { return errNum; }
            public String getErrorText() { return errorText; }
        }
    }
}
