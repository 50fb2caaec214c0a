// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: network transport codes.
package com.counterpath.sdk.pb.nano;

public final class Networkchangemanager {
    private Networkchangemanager() {}

    public static final class NetworkChangeManagerEvents {
        private NetworkChangeManagerEvents() {}
        public static final int NetworkTransport_None = 0;
        public static final int NetworkTransport_Wifi = 1;
        public static final int NetworkTransport_Mobile = 2;
        public static final int NetworkTransport_Ethernet = 3;
    }
}
