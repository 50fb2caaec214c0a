// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: plain-field push-to-talk messages.
package com.counterpath.sdk.pb.nano;

public final class Pushtotalk {
    private Pushtotalk() {}

    public static final class PttIdentity {
        /** 0 SIP, 1 XMPP. */
        public int identityType;
        public String userName = "";
        public String displayName = "";
        public String ipAddress = "";

        public PttIdentity copy() {
            PttIdentity c = new PttIdentity();
            c.identityType = identityType; c.userName = userName; c.displayName = displayName; c.ipAddress = ipAddress;
            return c;
        }
        @Override public String toString() { return identityType + ":" + userName + " (" + displayName + ") " + ipAddress; }
    }

    public static final class PushToTalkServiceSettings {
        public PttIdentity[] localIdentities = new PttIdentity[0];
    }

    public static final class PttIncomingCallEvent {
        public String channelId = "";
        public PttIdentity callerIdentity = new PttIdentity();
        public int currentState;
    }
}
