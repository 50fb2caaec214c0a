// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: LDAP directory clients, which
// reach a real directory server through the LDAP client of com.unboundid:unboundid-ldapsdk.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipLdapHandler;
import com.counterpath.sdk.pb.Ldap;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.StartTLSPostConnectProcessor;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Connect reports Connecting, then opens a connection to the settings' server URL (ldap:// or
 * ldaps://; Starttls upgrades a plain one; the certificate strategies Allow and Never trust any
 * certificate) and binds with the settings' user name and password (none: anonymous): Connected,
 * or a connection error (a bad URL, no server, a wrong password) and Disconnected. A search on a
 * connected client runs on that connection under the root DN given, asks for the attributes of the
 * data map the app set and answers each entry found with those attributes (LdapNoResults when none
 * is); a malformed filter or a failed search is a search error. A search made while the client is
 * not connected is not sent (the app searches again once Connected). The network work runs in
 * order on one thread of its own.
 */
public class SipLdapApi {
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ldap-network");
        t.setDaemon(true);
        return t;
    });

    private final HandlerList<SipLdapHandler> handlers = new HandlerList<>();
    private final Map<Integer, Client> clients = new HashMap<>();

    private static final class Client {
        Ldap.LdapClientSettings settings = new Ldap.LdapClientSettings();
        Ldap.LdapDataMap dataMap = new Ldap.LdapDataMap();
        Ldap.LdapState state = Ldap.LdapState.Disconnected;
        LDAPConnection connection;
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
        if (c == null || c.state != Ldap.LdapState.Disconnected) return;
        setState(c, Ldap.LdapState.Connecting);
        Ldap.LdapClientSettings settings = c.settings;
        NETWORK.execute(() -> connect(c, settings));
    }

    private void connect(Client c, Ldap.LdapClientSettings settings) {
        LDAPConnection connection = null;
        String failure;
        try {
            LDAPURL url = new LDAPURL(settings.getServerUrl());
            boolean ldaps = "ldaps".equalsIgnoreCase(url.getScheme());
            Ldap.LdapCertStrategy strategy = settings.getCertStrategy();
            SSLUtil tls = strategy == Ldap.LdapCertStrategy.Allow || strategy == Ldap.LdapCertStrategy.Never
                    ? new SSLUtil(new TrustAllTrustManager()) : new SSLUtil();
            LDAPConnectionOptions options = new LDAPConnectionOptions();
            options.setConnectTimeoutMillis(settings.getConnectionTimeout() * 1000);
            connection = new LDAPConnection(ldaps ? tls.createSSLSocketFactory() : null, options, url.getHost(), url.getPort());
            if (!ldaps && settings.getEncryption() == Ldap.LdapEncryption.Starttls) {
                new StartTLSPostConnectProcessor(tls.createSSLContext()).processPreAuthenticatedConnection(connection);
            }
            if (!settings.getUserName().isEmpty()) connection.bind(settings.getUserName(), settings.getPassword());
            failure = null;
        } catch (LDAPException | GeneralSecurityException e) {
            failure = e.getMessage();
        }
        synchronized (this) {
            if (failure == null && c.state == Ldap.LdapState.Connecting) {
                c.connection = connection;
                setState(c, Ldap.LdapState.Connected);
                return;
            }
            if (connection != null) connection.close();
            if (failure != null && c.state == Ldap.LdapState.Connecting) {
                setState(c, Ldap.LdapState.Disconnected);
                error(Ldap.LdapErrorType.LdapConnectionError, failure);
            }
        }
    }

    public synchronized void Disconnect(int client) {
        Client c = clients.get(client);
        if (c == null) return;
        LDAPConnection connection = c.connection;
        c.connection = null;
        if (connection != null) NETWORK.execute(connection::close);
        setState(c, Ldap.LdapState.Disconnected);
    }

    public synchronized void Search(int client, String filter, String rootDN, Ldap.LdapSearchScope scope,
                                    int timeoutSeconds, int maxResults, boolean attributesOnly) {
        Client c = clients.get(client);
        if (c == null || c.state == Ldap.LdapState.Disconnected) return;
        Ldap.LdapDataMap map = c.dataMap;
        NETWORK.execute(() -> {
            LDAPConnection connection;
            synchronized (this) { connection = c.connection; }
            if (connection == null) return;
            try {
                SearchRequest request = new SearchRequest(rootDN, SCOPES[scope.ordinal()], filter, attributes(map));
                request.setTimeLimitSeconds(timeoutSeconds);
                request.setSizeLimit(maxResults);
                request.setTypesOnly(attributesOnly);
                List<Ldap.LdapDataEntry> entries = new ArrayList<>();
                for (SearchResultEntry found : connection.search(request).getSearchEntries()) entries.add(entry(found, map));
                if (entries.isEmpty()) {
                    error(Ldap.LdapErrorType.LdapNoResults, "No entries under '" + rootDN + "' match " + filter);
                } else {
                    Ldap.onLdapDataEvent e = new Ldap.onLdapDataEvent(entries);
                    handlers.fire(h -> h.onLdapData(this, e));
                }
            } catch (LDAPException e) {
                error(Ldap.LdapErrorType.LdapSearchError, e.getMessage());
            }
        });
    }

    private static final SearchScope[] SCOPES = { SearchScope.BASE, SearchScope.ONE, SearchScope.SUB, SearchScope.SUBORDINATE_SUBTREE };

    /** The getters and setters of the data map's fields, in one order. */
    private interface Field { String get(Ldap.LdapDataMap m); }
    private interface Put { void set(Ldap.LdapDataMap m, String v); }
    private static final Field[] GET = {
        Ldap.LdapDataMap::getDisplayName, Ldap.LdapDataMap::getFirstName, Ldap.LdapDataMap::getLastName,
        Ldap.LdapDataMap::getMobilePhone, Ldap.LdapDataMap::getOfficePhone, Ldap.LdapDataMap::getEmail,
        Ldap.LdapDataMap::getWorkPhone, Ldap.LdapDataMap::getHomePhone, Ldap.LdapDataMap::getSoftphone,
        Ldap.LdapDataMap::getDepartment, Ldap.LdapDataMap::getJabber, Ldap.LdapDataMap::getJobTitle, Ldap.LdapDataMap::getCity };
    private static final Put[] SET = {
        Ldap.LdapDataMap::setDisplayName, Ldap.LdapDataMap::setFirstName, Ldap.LdapDataMap::setLastName,
        Ldap.LdapDataMap::setMobilePhone, Ldap.LdapDataMap::setOfficePhone, Ldap.LdapDataMap::setEmail,
        Ldap.LdapDataMap::setWorkPhone, Ldap.LdapDataMap::setHomePhone, Ldap.LdapDataMap::setSoftphone,
        Ldap.LdapDataMap::setDepartment, Ldap.LdapDataMap::setJabber, Ldap.LdapDataMap::setJobTitle, Ldap.LdapDataMap::setCity };

    /** The attribute names the data map gives. */
    private static String[] attributes(Ldap.LdapDataMap map) {
        List<String> names = new ArrayList<>();
        for (Field f : GET) if (f.get(map) != null && !f.get(map).isEmpty()) names.add(f.get(map));
        return names.toArray(new String[0]);
    }

    /** Each field of the entry from the attribute the data map names for it ("" when it has none). */
    private static Ldap.LdapDataEntry entry(SearchResultEntry found, Ldap.LdapDataMap map) {
        Ldap.LdapDataEntry entry = new Ldap.LdapDataEntry();
        for (int i = 0; i < GET.length; i++) {
            String name = GET[i].get(map);
            String value = name == null || name.isEmpty() ? null : found.getAttributeValue(name);
            SET[i].set(entry, value == null ? "" : value);
        }
        return entry;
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
