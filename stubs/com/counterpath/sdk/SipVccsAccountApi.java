// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: conference (VCCS) links.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.VccsConference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Conferences are joined by link. The service behind this stand-in holds each joined conference
 * here: the one joining is its only participant (number 1); commands change the conference and
 * every change is reported to the handlers with the whole participant list.
 */
public class SipVccsAccountApi {
    /** What the conference service reports about a joined conference. */
    public interface Handler {
        void onConferenceUpdated(int conference, VccsConference.ConferenceDetails details, List<VccsConference.ParticipantStatus> participants);

        void onConferenceEnded(int conference, String reason);
    }

    private static final class Conference {
        final VccsConference.ConferenceDetails details = new VccsConference.ConferenceDetails();
        final Map<Integer, VccsConference.ParticipantStatus> participants = new HashMap<>();
    }

    private final HandlerList<Handler> handlers = new HandlerList<>();
    private final Map<Integer, Conference> conferences = new HashMap<>();

    public void addHandler(Handler h) { handlers.add(h); }
    public void removeHandler(Handler h) { handlers.remove(h); }

    /** Joins the conference of link as displayName; -1 (and nothing reported) for a link that names none. */
    public synchronized int joinConference(String link, String displayName) {
        CrackVCCSURLResult cracked = crackVCCSURL(link);
        if (!cracked.isValid()) return -1;
        int handle = SipPhone.nextHandle();
        Conference c = new Conference();
        c.details.setId(handle);
        c.details.setTitle(cracked.getConferenceCode());
        c.details.setSocketParticipantNumber(1);
        VccsConference.ParticipantStatus self = new VccsConference.ParticipantStatus();
        self.setParticipantNumber(1);
        self.setDisplayName(displayName);
        self.setStartTime(System.currentTimeMillis());
        c.participants.put(1, self);
        conferences.put(handle, c);
        report(handle, c);
        return handle;
    }

    public synchronized void leaveConference(int conference) {
        if (conferences.remove(conference) != null) handlers.fire(h -> h.onConferenceEnded(conference, "left"));
    }

    public synchronized void muteParticipant(int conference, int participant, boolean muted) {
        Conference c = conferences.get(conference);
        VccsConference.ParticipantStatus p = c == null ? null : c.participants.get(participant);
        if (p == null) return;
        p.setMuted(muted);
        report(conference, c);
    }

    /** Removing participant ends the conference for them; for the one joined here it ends it. */
    public synchronized void kickParticipant(int conference, int participant) {
        Conference c = conferences.get(conference);
        if (c == null || c.participants.remove(participant) == null) return;
        if (participant == c.details.getSocketParticipantNumber()) {
            conferences.remove(conference);
            handlers.fire(h -> h.onConferenceEnded(conference, "kicked"));
        } else {
            report(conference, c);
        }
    }

    /** Gives participant the video floor (-1: nobody has it). */
    public synchronized void setVideoFloor(int conference, int participant) {
        Conference c = conferences.get(conference);
        if (c == null) return;
        for (VccsConference.ParticipantStatus p : c.participants.values()) p.setHasVideoFloor(p.getParticipantNumber() == participant);
        report(conference, c);
    }

    public synchronized void setMuteLocked(int conference, boolean locked) {
        Conference c = conferences.get(conference);
        if (c == null) return;
        c.details.setMuteLocked(locked);
        report(conference, c);
    }

    public synchronized void setRecording(int conference, boolean recording) {
        Conference c = conferences.get(conference);
        VccsConference.ParticipantStatus self = c == null ? null : c.participants.get(c.details.getSocketParticipantNumber());
        if (self == null) return;
        self.setRecording(recording);
        report(conference, c);
    }

    private void report(int conference, Conference c) {
        final List<VccsConference.ParticipantStatus> list = new ArrayList<>(c.participants.values());
        handlers.fire(h -> h.onConferenceUpdated(conference, c.details, list));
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
