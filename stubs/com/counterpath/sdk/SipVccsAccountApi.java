// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: conference (VCCS) links.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.VccsAccount;
import com.counterpath.sdk.pb.VccsConference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Conferences are joined by link. The service behind this stand-in holds each conference (one per
 * server and code): everyone who joins it by link, from any phone, is a participant (numbered in
 * the order they joined, the first being the moderator); a conference created with a PIN lets a joiner in only once the PIN is
 * given (onPinRequired, then sendPin); commands change the conference and every change is reported to the
 * handlers of each participant with the whole participant list. The moderator may lock the conference
 * (setConferenceConfig on its handle): a later joiner is then turned away (onConferenceEnded, "locked").
 * Conference accounts connect to the server of their settings; over a connected account the
 * service answers requests about the conference its user hosts (one per user, coded by the user
 * part of the account's user name; an account without a user hosts none), lists that conference
 * and those joined here on the account's server, and gives the chat of a joined conference.
 */
public class SipVccsAccountApi {
    /** What the conference service reports; a handler overrides the reports it follows. */
    public interface Handler {
        /** A joined conference changed. */
        default void onConferenceUpdated(int conference, VccsConference.ConferenceDetails details, List<VccsConference.ParticipantStatus> participants) {}

        default void onConferenceEnded(int conference, String reason) {}

        /** A conference account changed state. */
        default void onAccountStateChanged(VccsAccount.VccsAccountStateChangedEvent event) {}

        /** The conferences of account's user (answer to getConferenceList). */
        default void onConferenceList(int account, List<VccsConference.ConferenceDetails> conferences) {}

        default void onConferenceInvite(int account, int conference, VccsConference.ConferenceInviteEvent event) {}

        default void onConferenceConfig(int account, int conference, VccsConference.ConferenceConfiguration config) {}

        /** setConferenceConfig was applied. */
        default void onConferenceConfigSet(int account, int conference) {}

        default void onXmppAccountInfo(int account, int conference, VccsConference.XMPPAccountInfoEvent event) {}

        /** A request of account about conference (-1: about the account) was refused for reason. */
        default void onConferenceFailure(int account, int conference, String reason) {}

        /** The joined conference asks for its PIN before letting the joiner in. */
        default void onPinRequired(int conference) {}

        /** The PIN sent for conference is not its PIN; it still waits for the right one. */
        default void onPinRejected(int conference) {}
    }

    /** One participant's view of a conference: its handle and details (its own number) here. */
    private static final class Conference {
        final VccsConference.ConferenceDetails details = new VccsConference.ConferenceDetails();
        Room room;
        SipVccsAccountApi api;
        int handle;
        String host = "";
        String server = "";
        String displayName = "";
    }

    /** A conference as the service holds it: its participants and the joiners' views of it. */
    private static final class Room {
        final Map<Integer, VccsConference.ParticipantStatus> participants = new HashMap<>();
        final List<Conference> joined = new ArrayList<>();
        int lastNumber;
        /** Set by whoever creates the conference; empty: no PIN asked. */
        String pin = "";
        /** Set by the moderator: closed to new joiners; joins and leaves chimed. */
        boolean locked, chime = true;
    }

    private static final Map<String, Room> ROOMS = new HashMap<>();

    private static final class ConferenceAccount {
        VccsAccount.AccountSettings settings = new VccsAccount.AccountSettings();
        boolean enabled;
    }

    /** A conference a user hosts: its details, settings and link. */
    private static final class Hosted {
        final VccsConference.ConferenceDetails details = new VccsConference.ConferenceDetails();
        final VccsConference.ConferenceConfiguration config = new VccsConference.ConferenceConfiguration();
        String joinUrl = "";
    }

    private final Map<Integer, ConferenceAccount> accounts = new HashMap<>();
    private final Map<String, Hosted> hostedByUser = new HashMap<>();
    private final Map<Integer, Hosted> hosted = new HashMap<>();

    private final HandlerList<Handler> handlers = new HandlerList<>();
    private final Map<Integer, Conference> conferences = new HashMap<>();

    public void addHandler(Handler h) { handlers.add(h); }
    public void removeHandler(Handler h) { handlers.remove(h); }

    /** Joins the conference of link as displayName; -1 (and nothing reported) for a link that names none. */
    public synchronized int joinConference(String link, String displayName) {
        return joinConference(link, displayName, "");
    }

    /**
     * Joins as above; the one who creates the conference sets its PIN (empty: none). Anyone else
     * joining a conference with a PIN, unless giving that PIN here, is asked for it (onPinRequired)
     * and let in once sendPin gives it.
     */
    public synchronized int joinConference(String link, String displayName, String pin) {
        CrackVCCSURLResult cracked = crackVCCSURL(link);
        if (!cracked.isValid()) return -1;
        int handle = SipPhone.nextHandle();
        Conference c = new Conference();
        c.api = this;
        c.handle = handle;
        c.details.setId(handle);
        c.details.setTitle(cracked.getConferenceCode());
        c.host = java.net.URI.create(cracked.getServerUrl()).getHost();
        c.server = cracked.getServerUrl();
        c.displayName = displayName;
        boolean asked, locked;
        synchronized (ROOMS) {
            String key = cracked.getServerUrl() + "/" + cracked.getConferenceCode();
            c.room = ROOMS.get(key);
            if (c.room == null) {
                c.room = new Room();
                c.room.pin = pin == null ? "" : pin;
                ROOMS.put(key, c.room);
            }
            asked = !c.room.pin.isEmpty() && !c.room.pin.equals(pin);
            locked = c.room.locked;
        }
        if (locked) {
            handlers.fire(h -> h.onConferenceEnded(handle, "locked"));
            return handle;
        }
        conferences.put(handle, c);
        if (asked) {
            handlers.fire(h -> h.onPinRequired(handle));
        } else {
            admit(c);
        }
        return handle;
    }

    /** Gives the PIN a joined conference asked for: the joiner is let in, or onPinRejected. */
    public synchronized void sendPin(int conference, String pin) {
        Conference c = conferences.get(conference);
        if (c == null || c.details.getSocketParticipantNumber() != 0) return;
        if (c.room.pin.equals(pin)) {
            admit(c);
        } else {
            handlers.fire(h -> h.onPinRejected(conference));
        }
    }

    /** Makes the joiner of c a participant and tells everyone. */
    private static void admit(Conference c) {
        synchronized (ROOMS) {
            int number = ++c.room.lastNumber;
            c.details.setSocketParticipantNumber(number);
            VccsConference.ParticipantStatus self = new VccsConference.ParticipantStatus();
            self.setParticipantNumber(number);
            self.setDisplayName(c.displayName);
            self.setStartTime(System.currentTimeMillis());
            // The one who created the conference is its moderator.
            self.setModerator(number == 1);
            c.details.setChime(c.room.chime);
            c.room.participants.put(number, self);
            c.room.joined.add(c);
        }
        report(c.handle, c);
    }

    public synchronized void leaveConference(int conference) {
        Conference c = conferences.remove(conference);
        if (c == null) return;
        leave(c);
        handlers.fire(h -> h.onConferenceEnded(conference, "left"));
    }

    /** Takes the participant of c out of its conference and tells the others. */
    private static void leave(Conference c) {
        synchronized (ROOMS) {
            c.room.joined.remove(c);
            c.room.participants.remove(c.details.getSocketParticipantNumber());
        }
        report(c.handle, c);
    }

    public synchronized void muteParticipant(int conference, int participant, boolean muted) {
        Conference c = conferences.get(conference);
        VccsConference.ParticipantStatus p = c == null ? null : c.room.participants.get(participant);
        if (p == null) return;
        p.setMuted(muted);
        report(conference, c);
    }

    /** Removing participant ends the conference for them (for the one joined here too). */
    public synchronized void kickParticipant(int conference, int participant) {
        Conference c = conferences.get(conference);
        Conference kicked = null;
        synchronized (ROOMS) {
            if (c != null) for (Conference other : c.room.joined) {
                if (other.details.getSocketParticipantNumber() == participant) kicked = other;
            }
        }
        if (kicked == null) return;
        kicked.api.conferences.remove(kicked.handle);
        leave(kicked);
        final int handle = kicked.handle;
        kicked.api.handlers.fire(h -> h.onConferenceEnded(handle, "kicked"));
    }

    /** Gives participant the video floor (-1: nobody has it). */
    public synchronized void setVideoFloor(int conference, int participant) {
        Conference c = conferences.get(conference);
        if (c == null) return;
        for (VccsConference.ParticipantStatus p : c.room.participants.values()) p.setHasVideoFloor(p.getParticipantNumber() == participant);
        report(conference, c);
    }

    public synchronized void setMuteLocked(int conference, boolean locked) {
        Conference c = conferences.get(conference);
        if (c == null) return;
        synchronized (ROOMS) {
            for (Conference other : c.room.joined) other.details.setMuteLocked(locked);
        }
        report(conference, c);
    }

    public synchronized void setRecording(int conference, boolean recording) {
        Conference c = conferences.get(conference);
        VccsConference.ParticipantStatus self = c == null ? null : c.room.participants.get(c.details.getSocketParticipantNumber());
        if (self == null) return;
        self.setRecording(recording);
        report(conference, c);
    }

    // ---- conference accounts -------------------------------------------------------------

    public synchronized int createAccount() {
        int handle = SipPhone.nextHandle();
        accounts.put(handle, new ConferenceAccount());
        return handle;
    }

    public synchronized boolean configureAccount(int account, VccsAccount.AccountSettings settings) {
        ConferenceAccount a = accounts.get(account);
        if (a == null || settings == null) return false;
        a.settings = settings;
        return true;
    }

    /** Connects account: Registering, then Registered, or Failure when it names no server. */
    public synchronized void enableAccount(int account) {
        ConferenceAccount a = accounts.get(account);
        fireState(account, Account.AccountStatus_Registering);
        // The server must be an http(s) address naming a host, as a conference link's server is.
        boolean ok = a != null && crackVCCSURL(a.settings.getServerUrl() + "/account").isValid();
        if (a != null) a.enabled = ok;
        fireState(account, ok ? Account.AccountStatus_Registered : Account.AccountStatus_Failure);
    }

    public synchronized void disableAccount(int account) {
        ConferenceAccount a = accounts.get(account);
        if (a != null) a.enabled = false;
        fireState(account, Account.AccountStatus_Unregistering);
        fireState(account, Account.AccountStatus_Unregistered);
    }

    /** False for an unknown account or one still connected. */
    public synchronized boolean destroyAccount(int account) {
        ConferenceAccount a = accounts.get(account);
        if (a == null || a.enabled) return false;
        accounts.remove(account);
        return true;
    }

    private void fireState(int account, int state) {
        final VccsAccount.VccsAccountStateChangedEvent event = new VccsAccount.VccsAccountStateChangedEvent(account, state);
        handlers.fire(h -> h.onAccountStateChanged(event));
    }

    // ---- requests over a connected account ---------------------------------------------------

    /** The conference the account's user hosts, if it names a user, then those joined here (let in) on its server. */
    public synchronized void getConferenceList(int account) {
        ConferenceAccount a = connected(account, -1);
        if (a == null) return;
        final List<VccsConference.ConferenceDetails> list = new ArrayList<>();
        if (!a.settings.getUserName().isEmpty()) list.add(hostedBy(a.settings).details);
        for (Conference c : conferences.values()) {
            if (c.server.equalsIgnoreCase(a.settings.getServerUrl()) && c.details.getSocketParticipantNumber() != 0) list.add(c.details);
        }
        handlers.fire(h -> h.onConferenceList(account, list));
    }

    public synchronized void getConferenceInvite(int account, int conference) {
        Hosted c = connected(account, conference) == null ? null : hosted(account, conference);
        if (c == null) return;
        final VccsConference.ConferenceInviteEvent event = new VccsConference.ConferenceInviteEvent(c.joinUrl,
                "Join the conference \"" + c.details.getTitle() + "\": " + c.joinUrl);
        handlers.fire(h -> h.onConferenceInvite(account, conference, event));
    }

    public synchronized void getConferenceConfig(int account, int conference) {
        Hosted c = connected(account, conference) == null ? null : hosted(account, conference);
        if (c == null) return;
        final VccsConference.ConferenceConfiguration copy = copyOf(c.config);
        handlers.fire(h -> h.onConferenceConfig(account, conference, copy));
    }

    /**
     * Sets the fields of value that the ConferenceConfiguration.FLAG_ bits of flags name; on a joined
     * conference (its moderator alone) the lock and chime, which its participants are told.
     */
    public synchronized void setConferenceConfig(int account, int conference, VccsConference.ConferenceConfiguration value, int flags) {
        Conference joined = conferences.get(conference);
        if (joined != null) {
            VccsConference.ParticipantStatus self = joined.room.participants.get(joined.details.getSocketParticipantNumber());
            if (self == null || !self.isModerator()) {
                handlers.fire(h -> h.onConferenceFailure(account, conference, "not the moderator"));
                return;
            }
            synchronized (ROOMS) {
                if ((flags & VccsConference.ConferenceConfiguration.FLAG_LOCKED) != 0) joined.room.locked = value.getLocked();
                if ((flags & VccsConference.ConferenceConfiguration.FLAG_CHIME) != 0) joined.room.chime = value.getChime();
                for (Conference other : joined.room.joined) {
                    other.details.setLocked(joined.room.locked);
                    other.details.setChime(joined.room.chime);
                }
            }
            report(conference, joined);
            handlers.fire(h -> h.onConferenceConfigSet(account, conference));
            return;
        }
        Hosted c = connected(account, conference) == null ? null : hosted(account, conference);
        if (c == null) return;
        if ((flags & VccsConference.ConferenceConfiguration.FLAG_TITLE) != 0) {
            c.config.setTitle(value.getTitle());
            c.details.setTitle(value.getTitle());
        }
        if ((flags & VccsConference.ConferenceConfiguration.FLAG_LOCKED) != 0) c.config.setLocked(value.getLocked());
        if ((flags & VccsConference.ConferenceConfiguration.FLAG_MUTE_LOCKED) != 0) {
            c.config.setMuteLocked(value.getMuteLocked());
            c.details.setMuteLocked(value.getMuteLocked());
        }
        if ((flags & VccsConference.ConferenceConfiguration.FLAG_NO_MODERATOR_OVERRUN) != 0) {
            c.config.setNoModeratorOverrunMinutes(value.getNoModeratorOverrunMinutes());
            c.details.setNoModeratorOverrunMinutes(value.getNoModeratorOverrunMinutes());
        }
        handlers.fire(h -> h.onConferenceConfigSet(account, conference));
    }

    /**
     * The chat of a joined conference: a room named by its code on the XMPP service of the
     * conference's server (at that server's port), for this participant as the conference keeps
     * it: its display name, and as user the account's user (a guest, or an account without a
     * user: "guest" and its participant number), with a one-time password.
     */
    public synchronized void getXmppAccountInfo(int account, int conference, boolean guest) {
        Conference c = conferences.get(conference);
        VccsConference.ParticipantStatus self;
        synchronized (ROOMS) {
            self = c == null ? null : c.room.participants.get(c.details.getSocketParticipantNumber());
        }
        if (self == null) {
            handlers.fire(h -> h.onConferenceFailure(account, conference, c == null ? "no such conference" : "not let in"));
            return;
        }
        ConferenceAccount a = accounts.get(account);
        String user = guest || a == null || a.settings.getUserName().isEmpty() ? "guest" + self.getParticipantNumber() : a.settings.getUserName();
        java.net.URI server = java.net.URI.create(c.server);
        int port = server.getPort() > 0 ? server.getPort() : "https".equals(server.getScheme()) ? 443 : 80;
        String password = Long.toHexString(new java.security.SecureRandom().nextLong());
        final VccsConference.XMPPAccountInfoEvent event = new VccsConference.XMPPAccountInfoEvent(self.getDisplayName(),
                user.contains("@") ? user : user + "@" + c.host, password, c.host, "", port, c.details.getTitle() + "@conference." + c.host);
        handlers.fire(h -> h.onXmppAccountInfo(account, conference, event));
    }

    /** The account when it is connected; otherwise the request is refused and null returned. */
    private ConferenceAccount connected(int account, int conference) {
        ConferenceAccount a = accounts.get(account);
        if (a != null && a.enabled) return a;
        handlers.fire(h -> h.onConferenceFailure(account, conference, "account not connected"));
        return null;
    }

    /** The conference the account's user hosts, when it is conference; otherwise refused. */
    private Hosted hosted(int account, int conference) {
        Hosted c = hosted.get(conference);
        if (c != null && c == hostedBy(accounts.get(account).settings)) return c;
        handlers.fire(h -> h.onConferenceFailure(account, conference, "not your conference"));
        return null;
    }

    private Hosted hostedBy(VccsAccount.AccountSettings settings) {
        String user = settings.getUserName();
        int at = user.indexOf('@');
        String code = at < 0 ? user : user.substring(0, at);
        String key = settings.getServerUrl() + "/" + code;
        Hosted c = hostedByUser.get(key);
        if (c == null) {
            c = new Hosted();
            int handle = SipPhone.nextHandle();
            c.details.setId(handle);
            c.details.setTitle(code);
            c.details.setHosted(true);
            c.details.setSocketModerator(true);
            c.config.setTitle(code);
            c.joinUrl = key;
            hostedByUser.put(key, c);
            hosted.put(handle, c);
        }
        return c;
    }

    private static VccsConference.ConferenceConfiguration copyOf(VccsConference.ConferenceConfiguration c) {
        VccsConference.ConferenceConfiguration copy = new VccsConference.ConferenceConfiguration();
        copy.setTitle(c.getTitle());
        copy.setLocked(c.getLocked());
        copy.setMuteLocked(c.getMuteLocked());
        copy.setNoModeratorOverrunMinutes(c.getNoModeratorOverrunMinutes());
        return copy;
    }

    /** Tells everyone in the conference of c the whole participant list. */
    private static void report(int conference, Conference c) {
        synchronized (ROOMS) {
            final List<VccsConference.ParticipantStatus> list = new ArrayList<>(c.room.participants.values());
            for (Conference other : c.room.joined) {
                other.api.handlers.fire(h -> h.onConferenceUpdated(other.handle, other.details, list));
            }
        }
    }

    public static SipVccsAccountApi get(SipPhone phone) {
        return phone == null ? null : phone.api(SipVccsAccountApi.class, SipVccsAccountApi::new);
    }

    /** What a conference link names: the server, its web socket and the conference code. */
    public static class CrackVCCSURLResult {
        private final boolean valid;
        private final String serverUrl, webSocketUrl, conferenceCode;
        public CrackVCCSURLResult(boolean valid, String serverUrl, String webSocketUrl, String conferenceCode) {
            this.valid = valid; this.serverUrl = serverUrl; this.webSocketUrl = webSocketUrl; this.conferenceCode = conferenceCode;
        }
        public boolean isValid() { return valid; }
        public String getServerUrl() { return serverUrl; }
        public String getWebSocketUrl() { return webSocketUrl; }
        public String getConferenceCode() { return conferenceCode; }
    }

    /** "https://host/some/CODE" gives server https://host, socket wss://host and code CODE. */
    public CrackVCCSURLResult crackVCCSURL(String link) {
        try {
            java.net.URI uri = new java.net.URI(link == null ? "" : link.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String code = path.substring(path.lastIndexOf('/') + 1);
            boolean web = scheme.equals("https") || scheme.equals("http");
            if (!web || uri.getHost() == null || code.isEmpty()) return new CrackVCCSURLResult(false, "", "", "");
            String hostPort = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
            return new CrackVCCSURLResult(true, scheme + "://" + hostPort, (scheme.equals("https") ? "wss://" : "ws://") + hostPort, code);
        } catch (java.net.URISyntaxException e) {
            return new CrackVCCSURLResult(false, "", "", "");
        }
    }
}
