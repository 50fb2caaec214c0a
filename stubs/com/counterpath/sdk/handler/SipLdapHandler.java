// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: LDAP callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipLdapApi;
import com.counterpath.sdk.pb.Ldap;

public interface SipLdapHandler {
    void onLdapData(SipLdapApi api, Ldap.onLdapDataEvent event);
    void onStateChanged(SipLdapApi api, Ldap.onStateChangedEvent event);
    void onError(SipLdapApi api, Ldap.onErrorEvent event);

    /** Ignores every callback; override the ones wanted. */
    class SipLdapHandlerAdapter implements SipLdapHandler {
        @Override public void onLdapData(SipLdapApi api, Ldap.onLdapDataEvent event) {}
        @Override public void onStateChanged(SipLdapApi api, Ldap.onStateChangedEvent event) {}
        @Override public void onError(SipLdapApi api, Ldap.onErrorEvent event) {}
    }
}
