// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: message-waiting (MWI) subscription of a SIP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipMwiHandler;
import com.counterpath.sdk.pb.Mwi;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One per SIP account. While subscribed, the notifications given to messageWaiting reach the
 * handlers; the in-memory server keeps no mailboxes and never calls it: whoever plays the
 * voicemail server (the tests) does.
 */
public class SipMwiApi {
    private static final Map<SipAccount, SipMwiApi> APIS = new WeakHashMap<>();

    private final SipAccount account;
    private final HandlerList<SipMwiHandler> handlers = new HandlerList<>();
    private volatile boolean subscribed;

    private SipMwiApi(SipAccount account) { this.account = account; }

    public static synchronized SipMwiApi get(SipAccount account) {
        SipMwiApi api = APIS.get(account);
        if (api == null) {
            api = new SipMwiApi(account);
            APIS.put(account, api);
        }
        return api;
    }

    public SipAccount getAccount() { return account; }
    public void addHandler(SipMwiHandler h) { handlers.add(h); }
    public void removeHandler(SipMwiHandler h) { handlers.remove(h); }

    /** Subscribing needs a registered account; it is refused (false) otherwise. */
    public boolean subscribe() {
        subscribed = account.isRegistered();
        return subscribed;
    }

    public void unsubscribe() { subscribed = false; }

    public boolean isSubscribed() { return subscribed; }

    /** The server side: a NOTIFY for this account's mailbox. Dropped when not subscribed. */
    public void messageWaiting(boolean waiting, int newMessages, int oldMessages) {
        if (!subscribed) return;
        Mwi.MwiEvents.MessageWaitingEvent e = new Mwi.MwiEvents.MessageWaitingEvent(waiting, newMessages, oldMessages);
        handlers.fire(h -> h.onMessageWaiting(this, e));
    }
}
