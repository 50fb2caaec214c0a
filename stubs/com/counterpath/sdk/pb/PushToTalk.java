// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: push-to-talk settings, codes and events.
package com.counterpath.sdk.pb;

import com.counterpath.sdk.pb.nano.Pushtotalk;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PushToTalk {
    private PushToTalk() {}

    public static final int PttServiceType_Lan = 0;
    public static final int PttServiceType_Wan = 1;

    public static final int PttServiceStatus_Disabled = 0;
    public static final int PttServiceStatus_Connecting = 1;
    public static final int PttServiceStatus_Authenticating = 2;
    public static final int PttServiceStatus_Connected = 3;
    public static final int PttServiceStatus_Disconnecting = 4;
    public static final int PttServiceStatus_ConnectionFailed = 5;
    public static final int PttServiceStatus_AuthenticationFailed = 6;

    public static final int PttServiceReason_None = 0;
    public static final int PttServiceReason_ShutdownRequested = 1;
    public static final int PttServiceReason_NoLocalIdentity = 2;
    public static final int PttServiceReason_NoUnicastRange = 3;
    public static final int PttServiceReason_NoAuthServer = 4;
    public static final int PttServiceReason_NoCredentials = 5;

    public static final int PttSessionState_Idle = 0;
    public static final int PttSessionState_Initiated = 1;
    public static final int PttSessionState_Active = 2;
    public static final int PttSessionState_Talking = 3;
    public static final int PttSessionState_Ending = 4;

    public static final int PttSessionError_None = 0;
    public static final int PttSessionError_NoRecipients = 1;
    public static final int PttSessionError_ServiceNotStarted = 2;
    public static final int PttSessionError_ChannelBusy = 3;
    public static final int PttSessionError_NotConnected = 4;

    public static class PttIdentity {
        private final Pushtotalk.PttIdentity nano;
        public PttIdentity() { nano = new Pushtotalk.PttIdentity(); }
        public PttIdentity(Pushtotalk.PttIdentity nano) { this.nano = nano; }
        public Pushtotalk.PttIdentity getNano() { return nano; }
        public int getIdentityType() { return nano.identityType; }
        public void setIdentityType(int v) { nano.identityType = v; }
        public String getUserName() { return nano.userName; }
        public void setUserName(String v) { nano.userName = v == null ? "" : v; }
        public String getDisplayName() { return nano.displayName; }
        public void setDisplayName(String v) { nano.displayName = v == null ? "" : v; }
        public String getIpAddress() { return nano.ipAddress; }
        @Override public String toString() { return nano.toString(); }
    }

    public static class PushToTalkIpAddressRange {
        private String ipAddrStart = "", ipAddrEnd = "";
        public String getIpAddrStart() { return ipAddrStart; }
        public void setIpAddrStart(String v) { ipAddrStart = v == null ? "" : v; }
        public String getIpAddrEnd() { return ipAddrEnd; }
        public void setIpAddrEnd(String v) { ipAddrEnd = v == null ? "" : v; }
    }

    public static class PushToTalkServiceSettings {
        private final Pushtotalk.PushToTalkServiceSettings nano = new Pushtotalk.PushToTalkServiceSettings();
        private boolean keepAliveEnabled;
        private int serviceType = PttServiceType_Lan, unicastPort;
        private String authServiceAddress = "", authServiceApiKey = "", confServiceAddress = "", username = "", password = "";
        private final List<PushToTalkIpAddressRange> unicastIpRanges = new ArrayList<>();

        public Pushtotalk.PushToTalkServiceSettings getNano() { return nano; }
        public boolean getKeepAliveEnabled() { return keepAliveEnabled; }
        public void setKeepAliveEnabled(boolean v) { keepAliveEnabled = v; }
        public void addLocalIdentities(PttIdentity identity) {
            Pushtotalk.PttIdentity[] next = java.util.Arrays.copyOf(nano.localIdentities, nano.localIdentities.length + 1);
            next[next.length - 1] = identity.getNano();
            nano.localIdentities = next;
        }
        public int getServiceType() { return serviceType; }
        public void setServiceType(int v) { serviceType = v; }
        public String getAuthServiceAddress() { return authServiceAddress; }
        public void setAuthServiceAddress(String v) { authServiceAddress = v == null ? "" : v; }
        public String getAuthServiceApiKey() { return authServiceApiKey; }
        public void setAuthServiceApiKey(String v) { authServiceApiKey = v == null ? "" : v; }
        public String getConfServiceAddress() { return confServiceAddress; }
        public void setConfServiceAddress(String v) { confServiceAddress = v == null ? "" : v; }
        public String getUsername() { return username; }
        public void setUsername(String v) { username = v == null ? "" : v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v == null ? "" : v; }
        public int getUnicastPort() { return unicastPort; }
        public void setUnicastPort(int v) { unicastPort = v; }
        public void addUnicastIpRanges(PushToTalkIpAddressRange range) { unicastIpRanges.add(range); }
        public List<PushToTalkIpAddressRange> getUnicastIpRangesList() { return Collections.unmodifiableList(unicastIpRanges); }
    }

    public static final class PushToTalkEvents {
        private PushToTalkEvents() {}

        public static class PttServiceStartedEvent {
            private final int discoveryRequestsSent, discoveryResponsesReceived;
            public PttServiceStartedEvent() { this(0, 0); }
            public PttServiceStartedEvent(int sent, int received) { discoveryRequestsSent = sent; discoveryResponsesReceived = received; }
            public int getDiscoveryRequestsSent() { return discoveryRequestsSent; }
            public int getDiscoveryResponsesReceived() { return discoveryResponsesReceived; }
        }

        public static class PttServiceStatusChangedEvent {
            private final int serviceStatus, serviceReason, transport;
            private final String statusDescription;
            public PttServiceStatusChangedEvent() { this(PttServiceStatus_Disabled, PttServiceReason_None, 0, ""); }
            public PttServiceStatusChangedEvent(int status, int reason, int transport, String description) {
                serviceStatus = status; serviceReason = reason; this.transport = transport; statusDescription = description;
            }
            public int getServiceStatus() { return serviceStatus; }
            public int getServiceReason() { return serviceReason; }
            public int getTransport() { return transport; }
            public String getStatusDescription() { return statusDescription; }
        }

        public static class PttSessionStateChangedEvent {
            private final int previousState, currentState, connectedCalls, totalCalls;
            private final String channelId;
            public PttSessionStateChangedEvent(int previous, int current, int connected, int total, String channelId) {
                previousState = previous; currentState = current; connectedCalls = connected; totalCalls = total; this.channelId = channelId;
            }
            public int getPreviousState() { return previousState; }
            public int getCurrentState() { return currentState; }
            public int getConnectedCalls() { return connectedCalls; }
            public int getTotalCalls() { return totalCalls; }
            public String getChannelId() { return channelId; }
        }

        public static class PttIncomingCallEvent {
            private final Pushtotalk.PttIncomingCallEvent nano;
            public PttIncomingCallEvent(Pushtotalk.PttIncomingCallEvent nano) { this.nano = nano; }
            public Pushtotalk.PttIncomingCallEvent getNano() { return nano; }
            public PttIdentity getCallerIdentity() { return new PttIdentity(nano.callerIdentity); }
            public String getChannelId() { return nano.channelId; }
            public int getCurrentState() { return nano.currentState; }
            @Override public String toString() { return "PttIncomingCallEvent{channel=" + nano.channelId + ", caller=" + nano.callerIdentity + "}"; }
        }

        public static class PttSessionErrorEvent {
            private final int errorCode;
            public PttSessionErrorEvent(int errorCode) { this.errorCode = errorCode; }
            public int getErrorCode() { return errorCode; }
        }

        public static class PttEndpointListEvent {
            private final List<Pushtotalk.PttIdentity> endpoints;
            private final PttIdentity localIdentity;
            public PttEndpointListEvent(List<Pushtotalk.PttIdentity> endpoints, PttIdentity localIdentity) {
                this.endpoints = Collections.unmodifiableList(new ArrayList<>(endpoints)); this.localIdentity = localIdentity;
            }
            public List<Pushtotalk.PttIdentity> getEndpointsList() { return endpoints; }
            public PttIdentity getLocalIdentity() { return localIdentity; }
        }
    }
}
