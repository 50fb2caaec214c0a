// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: the in-memory service the engine talks to.
package com.counterpath.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands where the SIP/XMPP/PTT servers would be: accounts that are enabled are reachable here by
 * address, so messages, calls, presence and rooms between them are delivered; an address that no
 * account here holds is treated as a remote party the engine cannot reach beyond what each API
 * documents.
 */
final class Server {
    static final Server INSTANCE = new Server();

    final Map<String, SipAccount> sipAccounts = new HashMap<>();
    final Map<String, XmppAccount> xmppAccounts = new HashMap<>();
    final Map<String, XmppMultiUserChat.Room> rooms = new HashMap<>();
    final List<CpPushToTalkApi.Service> pttServices = new ArrayList<>();

    private Server() {}

    /** "sip:Bob@Example.com;transport=tcp" and "<bob@example.com/phone>" both give "bob@example.com". */
    static String key(String address) {
        if (address == null) return "";
        String a = address.trim();
        if (a.startsWith("<") && a.endsWith(">")) a = a.substring(1, a.length() - 1);
        int colon = a.indexOf(':');
        if (colon >= 0 && a.indexOf('@') > colon) a = a.substring(colon + 1);
        int cut = a.length();
        for (char c : new char[] {'/', ';', '?', '>'}) {
            int i = a.indexOf(c);
            if (i >= 0 && i < cut) cut = i;
        }
        return a.substring(0, cut).toLowerCase(Locale.ROOT);
    }

    /** The user part and a well-formed domain: "user@host". */
    static boolean isAddress(String key) {
        int at = key.indexOf('@');
        return at > 0 && at < key.length() - 1 && key.indexOf('@', at + 1) < 0 && !key.contains(" ");
    }
}
