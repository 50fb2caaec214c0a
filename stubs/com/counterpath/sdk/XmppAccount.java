// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: an XMPP account.
package com.counterpath.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Xmpp;
import java.util.HashSet;
import java.util.Set;

/**
 * enable() connects to the in-memory server: Connecting, then Connected, or Failure when the
 * settings name no user or domain, or Disconnected when the device's active network is mobile data
 * and that transport is restricted. disable() goes Disconnecting then Disconnected. While connected
 * the account is reachable by its bare JID (user@domain) for chats, rooms and file transfers, and
 * the accounts that list it in their rosters hear each presence it publishes; when it disconnects,
 * they hear it unavailable.
 */
public class XmppAccount {
    /** The engine's account handle; get() gives its number. */
    public static final class Handle {
        private final int value;
        Handle(int value) { this.value = value; }
        public int get() { return value; }
        @Override public String toString() { return Integer.toString(value); }
    }

    private final Handle handle = new Handle(SipPhone.nextHandle());
    private final SipPhoneAndroid phone;
    private final Xmpp.XmppAccountSettings settings;
    private final HandlerList<XmppAccountHandler> handlers = new HandlerList<>();
    private final Set<Integer> restrictedTransports = new HashSet<>();
    private String appliedJid = "";
    private boolean enabled;
    private int status = Xmpp.AccountStatus_Disconnected;
    private int cannedPresence = Xmpp.CannedPresence_Available;
    private String presenceNote = "";

    private XmppAccount(SipPhoneAndroid phone, Xmpp.XmppAccountSettings settings) {
        this.phone = phone;
        this.settings = settings;
    }

    public static XmppAccount create(SipPhoneAndroid phone, Xmpp.XmppAccountSettings settings) {
        return new XmppAccount(phone, settings);
    }

    /** Disconnects the account, which drops it from the server. */
    public static void removeAccount(XmppAccount account) {
        account.disable();
    }

    public Handle handle() { return handle; }
    public Xmpp.XmppAccountSettings getSettings() { return settings; }
    public SipPhoneAndroid getPhone() { return phone; }
    public void addHandler(XmppAccountHandler h) { handlers.add(h); }
    public void removeHandler(XmppAccountHandler h) { handlers.remove(h); }

    public String getBareJid() { return Server.key(settings.getUsername() + "@" + settings.getDomain()); }

    public boolean isConnected() { synchronized (Server.INSTANCE) { return status == Xmpp.AccountStatus_Connected; } }

    /** transport: a network type (2 is mobile data); a restricted transport is not used. */
    public void setNetworkRestriction(int transport, boolean restricted) {
        synchronized (Server.INSTANCE) {
            if (restricted) restrictedTransports.add(transport); else restrictedTransports.remove(transport);
        }
    }

    public boolean isRestricted(int transport) { synchronized (Server.INSTANCE) { return restrictedTransports.contains(transport); } }

    /** Takes the current settings into use; a connected account whose JID changed reconnects. */
    public void ApplySettings() {
        synchronized (Server.INSTANCE) {
            String jid = getBareJid();
            boolean reconnect = status == Xmpp.AccountStatus_Connected && !jid.equals(appliedJid);
            appliedJid = jid;
            if (reconnect) { disconnect(); connect(); }
        }
    }

    public void enable() {
        synchronized (Server.INSTANCE) {
            if (enabled) {
                Xmpp.XmppAccountEvents.XmppErrorEvent e = new Xmpp.XmppAccountEvents.XmppErrorEvent("Account already enabled");
                handlers.fire(h -> h.onError(this, e));
                return;
            }
            enabled = true;
            connect();
        }
    }

    public void disable() {
        synchronized (Server.INSTANCE) {
            if (!enabled) return;
            enabled = false;
            disconnect();
        }
    }

    /** Presence the account shows to others (one of the CannedPresence_ codes) and its note. */
    public void publishCannedPresence(int presence, String note) {
        synchronized (Server.INSTANCE) {
            cannedPresence = presence;
            presenceNote = note == null ? "" : note;
            if (status == Xmpp.AccountStatus_Connected) roster().presenceChanged(this);
        }
    }

    public int getCannedPresence() { synchronized (Server.INSTANCE) { return cannedPresence; } }
    public String getPresenceNote() { synchronized (Server.INSTANCE) { return presenceNote; } }

    private void connect() {
        if (appliedJid.isEmpty()) appliedJid = getBareJid();
        report(Xmpp.AccountStatus_Connecting, Xmpp.Error_None, "");
        if (settings.getDomain().isEmpty()) {
            report(Xmpp.AccountStatus_Failure, Xmpp.Error_HostNotFound, "No domain");
        } else if (settings.getUsername().isEmpty()) {
            report(Xmpp.AccountStatus_Failure, Xmpp.Error_AuthenticationFailed, "No user name");
        } else if (restrictedTransports.contains(2) && onMobileData()) {
            report(Xmpp.AccountStatus_Disconnected, Xmpp.Error_None, "");
        } else {
            Server.INSTANCE.xmppAccounts.put(appliedJid, this);
            report(Xmpp.AccountStatus_Connected, Xmpp.Error_None, "");
            roster().connected();
            multiUserChatApi().connected();
        }
    }

    private boolean onMobileData() {
        NetworkInfo active = ((ConnectivityManager) phone.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return active != null && active.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private void disconnect() {
        if (status != Xmpp.AccountStatus_Connected) {
            if (status == Xmpp.AccountStatus_Failure) report(Xmpp.AccountStatus_Disconnected, Xmpp.Error_None, "");
            return;
        }
        report(Xmpp.AccountStatus_Disconnecting, Xmpp.Error_None, "");
        if (Server.INSTANCE.xmppAccounts.get(appliedJid) == this) {
            // Those who list it hear that it is unavailable.
            roster().presenceChanged(this);
            Server.INSTANCE.xmppAccounts.remove(appliedJid);
        }
        multiUserChatApi().accountDisconnected();
        report(Xmpp.AccountStatus_Disconnected, Xmpp.Error_None, "");
    }

    private void report(int newStatus, int error, String text) {
        status = newStatus;
        Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent e = new Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent(newStatus, error, text);
        handlers.fire(h -> h.onAccountStatusChangedEvent(this, e));
    }

    // Per-account APIs, made on first use.
    private XmppApiChat chatApi;
    private XmppApiMultiUserChat mucApi;
    private XmppApiFileTransfer fileTransferApi;
    private XmppApiRoster rosterApi;
    private XmppApiVCard vCardApi;

    synchronized XmppApiChat chatApi() { if (chatApi == null) chatApi = new XmppApiChat(this); return chatApi; }
    synchronized XmppApiMultiUserChat multiUserChatApi() { if (mucApi == null) mucApi = new XmppApiMultiUserChat(this); return mucApi; }
    synchronized XmppApiFileTransfer fileTransferApi() { if (fileTransferApi == null) fileTransferApi = new XmppApiFileTransfer(this); return fileTransferApi; }
    synchronized XmppApiRoster roster() { if (rosterApi == null) rosterApi = new XmppApiRoster(this); return rosterApi; }
    synchronized XmppApiVCard vCardApi() { if (vCardApi == null) vCardApi = new XmppApiVCard(this); return vCardApi; }

    @Override public String toString() { return "XmppAccount[" + handle + " " + getBareJid() + "]"; }
}
