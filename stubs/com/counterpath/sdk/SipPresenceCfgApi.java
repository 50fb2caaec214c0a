// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: phone-wide presence configuration.
package com.counterpath.sdk;

public class SipPresenceCfgApi {
    /** 0: peer-to-peer presence, 1: presence through a presence server. */
    private volatile int sipPresenceModel;

    public static SipPresenceCfgApi get(SipPhone phone) {
        return phone == null ? null : phone.api(SipPresenceCfgApi.class, SipPresenceCfgApi::new);
    }

    public void setSipPresenceModel(int model) { sipPresenceModel = model; }
    public int getSipPresenceModel() { return sipPresenceModel; }
}
