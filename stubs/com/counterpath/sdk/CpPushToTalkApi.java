// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: push-to-talk services.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.CpPushToTalkHandler;
import com.counterpath.sdk.pb.PushToTalk;
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents;
import com.counterpath.sdk.pb.nano.Pushtotalk;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A started service needs at least one local identity, and in LAN mode a unicast port, in WAN mode
 * an auth server address and credentials; it then reports Connected and how many discovery
 * requests it sent (one per address in the unicast ranges, one to the WAN server) and how many of
 * the other running services in the same network (same port, or same conference server) answered.
 */
public class CpPushToTalkApi {
    final HandlerList<CpPushToTalkHandler> handlers = new HandlerList<>();
    private final Map<Integer, Service> services = new HashMap<>();

    static final class Service {
        final int handle = SipPhone.nextHandle();
        final CpPushToTalkApi api;
        PushToTalk.PushToTalkServiceSettings settings = new PushToTalk.PushToTalkServiceSettings();
        List<String> channels = new ArrayList<>();
        int status = PushToTalk.PttServiceStatus_Disabled;
        final List<CpPushToTalk> sessions = new ArrayList<>();
        Service(CpPushToTalkApi api) { this.api = api; }

        boolean running() { return status == PushToTalk.PttServiceStatus_Connected; }

        boolean sameNetwork(Service o) {
            if (o.settings.getServiceType() != settings.getServiceType()) return false;
            return settings.getServiceType() == PushToTalk.PttServiceType_Wan
                    ? o.settings.getConfServiceAddress().equalsIgnoreCase(settings.getConfServiceAddress())
                    : o.settings.getUnicastPort() == settings.getUnicastPort();
        }

        List<Service> peers() {
            List<Service> list = new ArrayList<>();
            for (Service s : Server.INSTANCE.pttServices) if (s != this && s.running() && sameNetwork(s)) list.add(s);
            return list;
        }

        Pushtotalk.PttIdentity identity() {
            Pushtotalk.PttIdentity[] ids = settings.getNano().localIdentities;
            return ids.length == 0 ? new Pushtotalk.PttIdentity() : ids[0].copy();
        }

        boolean hasIdentity(Pushtotalk.PttIdentity who) {
            return Arrays.stream(settings.getNano().localIdentities)
                    .anyMatch(i -> i.identityType == who.identityType && i.userName.equalsIgnoreCase(who.userName));
        }

        void status(int newStatus, int reason, String text) {
            status = newStatus;
            PushToTalkEvents.PttServiceStatusChangedEvent e = new PushToTalkEvents.PttServiceStatusChangedEvent(newStatus, reason, 0, text);
            api.handlers.fire(h -> h.onPttServiceStatusChanged(handle, e));
        }
    }

    public static CpPushToTalkApi get(SipPhone phone) {
        return phone == null ? null : phone.api(CpPushToTalkApi.class, CpPushToTalkApi::new);
    }

    public void addHandler(CpPushToTalkHandler h) { handlers.add(h); }
    public void removeHandler(CpPushToTalkHandler h) { handlers.remove(h); }

    /** Returns the new service's handle (never 0). */
    public int createPttService() {
        synchronized (Server.INSTANCE) {
            Service s = new Service(this);
            services.put(s.handle, s);
            return s.handle;
        }
    }

    public void configureService(int service, PushToTalk.PushToTalkServiceSettings settings) {
        synchronized (Server.INSTANCE) { Service s = services.get(service); if (s != null) s.settings = settings; }
    }

    public void setChannelSubscriptions(int service, List<String> channels) {
        synchronized (Server.INSTANCE) { Service s = services.get(service); if (s != null) s.channels = new ArrayList<>(channels); }
    }

    public void startService(int service) {
        synchronized (Server.INSTANCE) {
            Service s = services.get(service);
            if (s == null || s.running()) return;
            PushToTalk.PushToTalkServiceSettings c = s.settings;
            boolean wan = c.getServiceType() == PushToTalk.PttServiceType_Wan;
            s.status(wan ? PushToTalk.PttServiceStatus_Authenticating : PushToTalk.PttServiceStatus_Connecting, PushToTalk.PttServiceReason_None, "");
            if (c.getNano().localIdentities.length == 0) {
                s.status(PushToTalk.PttServiceStatus_ConnectionFailed, PushToTalk.PttServiceReason_NoLocalIdentity, "No local identity");
                return;
            }
            if (wan && c.getAuthServiceAddress().isEmpty()) {
                s.status(PushToTalk.PttServiceStatus_ConnectionFailed, PushToTalk.PttServiceReason_NoAuthServer, "No auth server");
                return;
            }
            if (wan && (c.getUsername().isEmpty() || c.getPassword().isEmpty())) {
                s.status(PushToTalk.PttServiceStatus_AuthenticationFailed, PushToTalk.PttServiceReason_NoCredentials, "No credentials");
                return;
            }
            if (!wan && c.getUnicastPort() <= 0) {
                s.status(PushToTalk.PttServiceStatus_ConnectionFailed, PushToTalk.PttServiceReason_NoUnicastRange, "No unicast port");
                return;
            }
            // This stub sends no discovery requests. It counts the addresses in the unicast ranges
            // (or 1 for WAN) and reports that count as sent. Its peers are only the services
            // running in this same process with the same port or conference address
            // (Server.INSTANCE.pttServices). The SDK instead discovers endpoints over the network.
            int sent = wan ? 1 : 0;
            if (!wan) for (PushToTalk.PushToTalkIpAddressRange r : c.getUnicastIpRangesList()) sent += addressesIn(r);
            Server.INSTANCE.pttServices.add(s);
            s.status = PushToTalk.PttServiceStatus_Connected;
            PushToTalkEvents.PttServiceStartedEvent started = new PushToTalkEvents.PttServiceStartedEvent(sent, s.peers().size());
            handlers.fire(h -> h.onPttServiceStarted(service, started));
            s.status(PushToTalk.PttServiceStatus_Connected, PushToTalk.PttServiceReason_None, "");
        }
    }

    /** How many IPv4 addresses lie from start to end (0 when either is not a dotted IPv4 address). */
    static int addressesIn(PushToTalk.PushToTalkIpAddressRange r) {
        long a = ipv4(r.getIpAddrStart()), b = ipv4(r.getIpAddrEnd());
        return a < 0 || b < a ? 0 : (int) Math.min(Integer.MAX_VALUE, b - a + 1);
    }

    private static long ipv4(String s) {
        String[] p = s.trim().split("\\.");
        if (p.length != 4) return -1;
        long v = 0;
        try {
            for (String o : p) { int n = Integer.parseInt(o); if (n < 0 || n > 255) return -1; v = v * 256 + n; }
        } catch (NumberFormatException e) { return -1; }
        return v;
    }

    public void shutdownService(int service) {
        synchronized (Server.INSTANCE) {
            Service s = services.remove(service);
            if (s == null) return;
            for (CpPushToTalk session : new ArrayList<>(s.sessions)) session.end();
            if (Server.INSTANCE.pttServices.remove(s)) s.status(PushToTalk.PttServiceStatus_Disconnecting, PushToTalk.PttServiceReason_ShutdownRequested, "");
            s.status(PushToTalk.PttServiceStatus_Disabled, PushToTalk.PttServiceReason_ShutdownRequested, "");
        }
    }

    /** A new outgoing session on a service, or null when there is no such service. */
    public CpPushToTalk createPttSession(int service) {
        synchronized (Server.INSTANCE) {
            Service s = services.get(service);
            return s == null ? null : new CpPushToTalk(s, false, "");
        }
    }

    /** The identities of the other services reachable from this one. */
    public void queryEndpointList(int service) {
        synchronized (Server.INSTANCE) {
            Service s = services.get(service);
            if (s == null) return;
            List<Pushtotalk.PttIdentity> endpoints = new ArrayList<>();
            if (s.running()) for (Service p : s.peers()) for (Pushtotalk.PttIdentity i : p.settings.getNano().localIdentities) endpoints.add(i.copy());
            PushToTalkEvents.PttEndpointListEvent e = new PushToTalkEvents.PttEndpointListEvent(endpoints, new PushToTalk.PttIdentity(s.identity()));
            handlers.fire(h -> h.onPttEndpointList(service, e));
        }
    }
}
