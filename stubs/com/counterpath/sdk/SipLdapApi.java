// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: LDAP directory clients.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipLdapHandler;
import com.counterpath.sdk.pb.Ldap;
import java.util.HashMap;
import java.util.Map;

/**
 * Connect checks the settings (an ldap:// or ldaps:// URL with a host) and reports Connecting then
 * Connected, or a connection error. The directory behind it holds no entries, so every search on
 * a connected client answers LdapNoResults; a search on a client that is not connected is a search
 * error.
 */
public class SipLdapApi {
    private final HandlerList<SipLdapHandler> handlers = new HandlerList<>();
    private final Map<Integer, Client> clients = new HashMap<>();

    private static final class Client {
        Ldap.LdapClientSettings settings = new Ldap.LdapClientSettings();
        Ldap.LdapDataMap dataMap = new Ldap.LdapDataMap();
        Ldap.LdapState state = Ldap.LdapState.Disconnected;
    }

    public static SipLdapApi get(SipPhone phone) {
        return phone == null ? null : phone.api(SipLdapApi.class, SipLdapApi::new);
    }

    public void addHandler(SipLdapHandler h) { handlers.add(h); }
    public void removeHandler(SipLdapHandler h) { handlers.remove(h); }

    public synchronized int CreateClient() {
        int handle = SipPhone.nextHandle();
        clients.put(handle, new Client());
        return handle;
    }

    public synchronized void ApplySettings(int client, Ldap.LdapClientSettings settings) {
        Client c = clients.get(client);
        if (c != null) c.settings = settings;
    }

    public synchronized void SetDataMap(int client, Ldap.LdapDataMap map) {
        Client c = clients.get(client);
        if (c != null) c.dataMap = map;
    }

    public synchronized void Connect(int client) {
        Client c = clients.get(client);
        if (c == null || c.state == Ldap.LdapState.Connected) return;
        setState(c, Ldap.LdapState.Connecting);
        if (!validUrl(c.settings.getServerUrl())) {
            setState(c, Ldap.LdapState.Disconnected);
            error(Ldap.LdapErrorType.LdapConnectionError, "Bad server URL '" + c.settings.getServerUrl() + "'");
            return;
        }
        setState(c, Ldap.LdapState.Connected);
    }

    public synchronized void Disconnect(int client) {
        Client c = clients.get(client);
        if (c != null) setState(c, Ldap.LdapState.Disconnected);
    }

    public synchronized void Search(int client, String filter, String rootDN, Ldap.LdapSearchScope scope,
                                    int timeoutSeconds, int maxResults, boolean attributesOnly) {
        Client c = clients.get(client);
        if (c == null || c.state != Ldap.LdapState.Connected) {
            error(Ldap.LdapErrorType.LdapSearchError, "Not connected");
        } else if (filter == null || !filter.startsWith("(") || !filter.endsWith(")")) {
            error(Ldap.LdapErrorType.LdapSearchError, "Bad search filter '" + filter + "'");
        } else {
            error(Ldap.LdapErrorType.LdapNoResults, "No entries under '" + rootDN + "' match " + filter);
        }
    }

    static boolean validUrl(String url) {
        try {
            java.net.URI uri = new java.net.URI(url);
            String scheme = uri.getScheme();
            return ("ldap".equalsIgnoreCase(scheme) || "ldaps".equalsIgnoreCase(scheme)) && uri.getHost() != null;
        } catch (java.net.URISyntaxException e) {
            return false;
        }
    }

    private void setState(Client c, Ldap.LdapState state) {
        if (c.state == state) return;
        c.state = state;
        Ldap.onStateChangedEvent e = new Ldap.onStateChangedEvent(state);
        handlers.fire(h -> h.onStateChanged(this, e));
    }

    private void error(Ldap.LdapErrorType type, String text) {
        Ldap.onErrorEvent e = new Ldap.onErrorEvent(type, text);
        handlers.fire(h -> h.onError(this, e));
    }
}
