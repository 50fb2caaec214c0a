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
 * Each client keeps its personal address book in memory, keyed by nickname. Every change (and
 * requestAddressBook) sends the whole book to the handlers while the client is subscribed. The
 * global directory holds no entries, so a search answers with an empty result.
 */
public class SipGenbandSopiApi {
    private final HandlerList<SipGenbandSopiHandler> handlers = new HandlerList<>();
    private final Map<Integer, Client> clients = new HashMap<>();
    private int subscriptionHandler;

    private static final class Client {
        final Genbandsopi.GenbandSopiClientSettings settings;
        final Map<String, Genbandsopi.AddressBookEntry> book = new LinkedHashMap<>();
        int subscribedAccount;
        Client(Genbandsopi.GenbandSopiClientSettings settings) { this.settings = settings; }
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
        if (!clients.containsKey(client)) { error(client, "No client " + client); return; }
        // The global directory is empty: no entry can match.
        List<Genbandsopi.AddressBookEntry> found = Collections.emptyList();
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
