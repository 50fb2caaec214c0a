// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: personal and global address books (SOPI).
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipGenbandSopiHandler;
import com.counterpath.sdk.pb.Genbandsopi;
import com.counterpath.sdk.pb.Genbandsopi.GenbandSopiEvents;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SOPI server of each server URL keeps, in memory, a personal address book per user (keyed by
 * nickname) and a global directory. Every change (and requestAddressBook) sends the whole book to
 * the client's handlers while the client is subscribed. A global directory search answers the
 * entries whose first name, last name, full name or nickname starts with the query (case ignored),
 * at most maxResults of them. The directory's entries are put there by the directory's owner
 * (putInGlobalDirectory).
 */
public class SipGenbandSopiApi {
    private final HandlerList<SipGenbandSopiHandler> handlers = new HandlerList<>();
    private final Map<Integer, Client> clients = new HashMap<>();
    private int subscriptionHandler;

    /** The SOPI servers by URL: each user's personal book (by user name) and the global directory. */
    private static final Map<String, Map<String, Map<String, Genbandsopi.AddressBookEntry>>> BOOKS = new HashMap<>();
    private static final Map<String, List<Genbandsopi.AddressBookEntry>> DIRECTORIES = new HashMap<>();

    private static final class Client {
        final Genbandsopi.GenbandSopiClientSettings settings;
        final Map<String, Genbandsopi.AddressBookEntry> book;
        int subscribedAccount;
        Client(Genbandsopi.GenbandSopiClientSettings settings) {
            this.settings = settings;
            synchronized (BOOKS) {
                book = BOOKS.computeIfAbsent(settings.getServerUrl(), k -> new HashMap<>())
                        .computeIfAbsent(settings.getUsername(), k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
            }
        }
    }

    /** Puts a copy of [entry] in the global directory of the SOPI server at [serverUrl]. */
    public static void putInGlobalDirectory(String serverUrl, Genbandsopi.AddressBookEntry entry) {
        synchronized (DIRECTORIES) {
            DIRECTORIES.computeIfAbsent(serverUrl, k -> new ArrayList<>()).add(new Genbandsopi.AddressBookEntry(entry));
        }
    }

    public static SipGenbandSopiApi get(SipPhone phone) {
        return phone == null ? null : phone.api(SipGenbandSopiApi.class, SipGenbandSopiApi::new);
    }

    public List<SipGenbandSopiHandler> getHandlers() { return handlers.view(); }
    public void addHandler(SipGenbandSopiHandler h) { handlers.add(h); }
    public void removeHandler(SipGenbandSopiHandler h) { handlers.remove(h); }

    /** The SIP account (handle) whose registration carries the SOPI notifications. */
    public synchronized void setSubscriptionHandler(int sipAccountHandle) { subscriptionHandler = sipAccountHandle; }
    public synchronized int getSubscriptionHandler() { return subscriptionHandler; }

    public synchronized int createClient(Genbandsopi.GenbandSopiClientSettings settings) {
        int handle = SipPhone.nextHandle();
        clients.put(handle, new Client(settings));
        return handle;
    }

    public synchronized void destroy(int client) { clients.remove(client); }

    public synchronized void subscribe(int client, int sipAccountHandle) {
        Client c = clients.get(client);
        if (c == null) { error(client, "No client " + client); return; }
        if (c.settings.getServerUrl().isEmpty()) { error(client, "No SOPI server configured"); return; }
        c.subscribedAccount = sipAccountHandle;
        sendBook(client, c);
    }

    public synchronized void unsubscribe(int client) {
        Client c = clients.get(client);
        if (c != null) c.subscribedAccount = 0;
    }

    public synchronized void requestAddressBook(int client) {
        Client c = clients.get(client);
        if (c == null) error(client, "No client " + client); else sendBook(client, c);
    }

    public synchronized void addAddressBookEntry(int client, Genbandsopi.AddressBookEntry entry) {
        Client c = clients.get(client);
        if (c == null) { error(client, "No client " + client); return; }
        if (entry.getNickName().isEmpty() || c.book.containsKey(entry.getNickName())) {
            error(client, "Cannot add entry '" + entry.getNickName() + "'");
            return;
        }
        c.book.put(entry.getNickName(), new Genbandsopi.AddressBookEntry(entry));
        if (c.subscribedAccount != 0) sendBook(client, c);
    }

    public synchronized void updateAddressBookEntry(int client, String nickName, Genbandsopi.AddressBookEntry entry) {
        Client c = clients.get(client);
        if (c == null || !c.book.containsKey(nickName)) { error(client, "No entry '" + nickName + "'"); return; }
        c.book.remove(nickName);
        c.book.put(entry.getNickName(), new Genbandsopi.AddressBookEntry(entry));
        if (c.subscribedAccount != 0) sendBook(client, c);
    }

    public synchronized void deleteAddressBookEntry(int client, String nickName) {
        Client c = clients.get(client);
        if (c == null || c.book.remove(nickName) == null) { error(client, "No entry '" + nickName + "'"); return; }
        if (c.subscribedAccount != 0) sendBook(client, c);
    }

    public synchronized void searchGlobalDirectory(int client, String query, int maxResults) {
        Client c = clients.get(client);
        if (c == null) { error(client, "No client " + client); return; }
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        List<Genbandsopi.AddressBookEntry> found = new ArrayList<>();
        synchronized (DIRECTORIES) {
            for (Genbandsopi.AddressBookEntry d : DIRECTORIES.getOrDefault(c.settings.getServerUrl(), Collections.emptyList())) {
                for (String name : new String[] {d.getFirstName(), d.getLastName(), d.getFirstName() + " " + d.getLastName(), d.getNickName()}) {
                    if (found.size() < maxResults && !q.isEmpty() && name.toLowerCase(java.util.Locale.ROOT).startsWith(q)) {
                        found.add(new Genbandsopi.AddressBookEntry(d));
                        break;
                    }
                }
            }
        }
        GenbandSopiEvents.GlobalAddressBookSearchResult e = new GenbandSopiEvents.GlobalAddressBookSearchResult(client,
                new GenbandSopiEvents.SearchGlobalAddressBookResultEvent(query, found));
        handlers.fire(h -> h.onGlobalAddressBookSearchResult(this, e));
    }

    private void sendBook(int client, Client c) {
        List<Genbandsopi.AddressBookEntry> copy = new ArrayList<>();
        for (Genbandsopi.AddressBookEntry e : c.book.values()) copy.add(new Genbandsopi.AddressBookEntry(e));
        GenbandSopiEvents.PersonalAddressBookUpdated e = new GenbandSopiEvents.PersonalAddressBookUpdated(client, new GenbandSopiEvents.AddressBookUpdatedEvent(copy));
        handlers.fire(h -> h.onPersonalAddressBookUpdated(this, e));
    }

    private void error(int client, String text) {
        GenbandSopiEvents.onErrorEvent e = new GenbandSopiEvents.onErrorEvent(client, text);
        handlers.fire(h -> h.onError(this, e));
    }
}
