// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: a SIP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;

/**
 * enable() registers the account with the in-memory server (an account with no user or domain is
 * refused); disable() unregisters it. Each status step is reported to the handlers.
 */
public class SipAccount {
    private final int handle = SipPhone.nextHandle();
    private final SipPhone phone;
    private final Account.AccountSettings settings;
    private final HandlerList<SipAccountHandler> handlers = new HandlerList<>();
    private int status = Account.AccountStatus_Unregistered;

    private SipAccount(SipPhone phone, Account.AccountSettings settings) {
        this.phone = phone;
        this.settings = settings;
    }

    public static SipAccount create(SipPhone phone, Account.AccountSettings settings) {
        return new SipAccount(phone, settings);
    }

    public int handle() { return handle; }
    public Account.AccountSettings getSettings() { return settings; }
    public SipPhone getPhone() { return phone; }
    public void addHandler(SipAccountHandler h) { handlers.add(h); }
    public void removeHandler(SipAccountHandler h) { handlers.remove(h); }

    /** user@domain, the key the server knows this account by. */
    public String getAddress() { return Server.key(settings.getUsername() + "@" + settings.getDomain()); }

    public boolean isRegistered() {
        synchronized (Server.INSTANCE) { return status == Account.AccountStatus_Registered; }
    }

    public void enable() {
        synchronized (Server.INSTANCE) {
            if (status == Account.AccountStatus_Registered) return;
            report(Account.AccountStatus_Registering, 0, "");
            if (settings.getUsername().isEmpty() || settings.getDomain().isEmpty()) {
                report(Account.AccountStatus_Failure, 400, "Bad Request: no user or domain");
                return;
            }
            SipAccount other = Server.INSTANCE.sipAccounts.get(getAddress());
            if (other != null && other != this) {
                report(Account.AccountStatus_Failure, 403, "Forbidden: " + getAddress() + " is registered elsewhere");
                return;
            }
            Server.INSTANCE.sipAccounts.put(getAddress(), this);
            report(Account.AccountStatus_Registered, 200, "OK");
        }
    }

    public void disable() {
        synchronized (Server.INSTANCE) {
            if (status != Account.AccountStatus_Registered) return;
            report(Account.AccountStatus_Unregistering, 0, "");
            Server.INSTANCE.sipAccounts.remove(getAddress());
            report(Account.AccountStatus_Unregistered, 200, "OK");
        }
    }

    private void report(int newStatus, int code, String text) {
        status = newStatus;
        Account.AccountEvents.AccountStatusChangedEvent e = new Account.AccountEvents.AccountStatusChangedEvent(newStatus, code, text);
        handlers.fire(h -> h.onAccountStatusChanged(this, e));
    }

    // Per-account APIs, made on first use.
    private SipInstantMessageApi imApi;
    private SipPresenceApi presenceApi;
    private SipConversationApi conversationApi;

    synchronized SipInstantMessageApi imApi() { if (imApi == null) imApi = new SipInstantMessageApi(this); return imApi; }
    synchronized SipPresenceApi presenceApi() { if (presenceApi == null) presenceApi = new SipPresenceApi(this); return presenceApi; }
    synchronized SipConversationApi conversationApi() { if (conversationApi == null) conversationApi = new SipConversationApi(this); return conversationApi; }

    // Whether the gateway's codec set replaces the account's own codec choice.
    private volatile boolean codecsOverridden;
    public void setCodecsOverridden(boolean overridden) { codecsOverridden = overridden; }
    public boolean isCodecsOverridden() { return codecsOverridden; }

    @Override public String toString() { return "SipAccount[" + handle + " " + getAddress() + "]"; }
}
