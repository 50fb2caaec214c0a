// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: SIP instant messages (SIMPLE MESSAGE).
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipInstantMessageHandler;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Im;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A message to an account registered on the server is offered to that account's handlers, if it
 * accepts the MIME type; the sender hears success once the receiver calls acceptIncoming(), and a
 * failure otherwise. A message to any other well-formed address is taken by the server (202).
 * Messages reach the server 100 ms after they are sent, as over a network.
 * A target without a domain ("sip:5550999") is routed in the sender's domain, as its registrar would.
 * A malformed address fails with 416, and a sender that is not registered fails with 403.
 */
public class SipInstantMessageApi {
    private static final String COMPOSING_MIME = "application/im-iscomposing+xml";
    private static final ScheduledExecutorService NETWORK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sip-im-network");
        t.setDaemon(true);
        return t;
    });

    private final SipAccount account;
    private final HandlerList<SipInstantMessageHandler> handlers = new HandlerList<>();
    private final Set<String> acceptedMimeTypes = Collections.synchronizedSet(new HashSet<>());

    SipInstantMessageApi(SipAccount account) { this.account = account; }

    public static SipInstantMessageApi get(SipAccount account) { return account == null ? null : account.imApi(); }

    public SipAccount getAccount() { return account; }
    public void addHandler(SipInstantMessageHandler h) { handlers.add(h); }
    public void removeHandler(SipInstantMessageHandler h) { handlers.remove(h); }

    public void acceptMimeType(int mimeType) { acceptMimeType(mimeName(mimeType)); }
    public void acceptMimeType(String mimeType) { acceptedMimeTypes.add(mimeType.toLowerCase(java.util.Locale.ROOT)); }

    static String mimeName(int mimeType) {
        return mimeType == Im.MimeType_TextHtml ? "text/html" : "text/plain";
    }

    /** messageType is the kind the app tags the message with ("IM", "SMS"). */
    public SipInstantMessage sendMessage(String to, String content, int mimeType, String messageType) {
        SipInstantMessage out = new SipInstantMessage(this, to);
        String target = Server.key(to.contains("@") ? to : to.replaceFirst("^(sips?|tel):", "") + "@" + account.getSettings().getDomain());
        // The request crosses the network: it reaches the server a moment after this returns.
        NETWORK.schedule(() -> deliver(out, target, to, content, mimeType, messageType), 100, TimeUnit.MILLISECONDS);
        return out;
    }

    private void deliver(SipInstantMessage out, String target, String to, String content, int mimeType, String messageType) {
        synchronized (Server.INSTANCE) {
            if (!account.isRegistered()) {
                fail(out, 403, "Forbidden: account not registered");
            } else if (!Server.isAddress(target)) {
                fail(out, 416, "Unsupported URI Scheme: " + to);
            } else {
                SipAccount receiver = Server.INSTANCE.sipAccounts.get(target);
                if (receiver == null) {
                    Im.ImEvents.OutgoingInstantMessageSuccessEvent e = new Im.ImEvents.OutgoingInstantMessageSuccessEvent(202, "Accepted");
                    handlers.fire(h -> h.onOutgoingInstantMessageSuccessEvent(out, e));
                } else {
                    receiver.imApi().receive(out, account, mimeName(mimeType), messageType, content);
                }
            }
        }
    }

    public void sendComposingMessage(String to, int mimeType, int refreshSeconds, int idleSeconds) {
        SipInstantMessage out = new SipInstantMessage(this, to);
        synchronized (Server.INSTANCE) {
            SipAccount receiver = Server.INSTANCE.sipAccounts.get(Server.key(to));
            if (!account.isRegistered() || !Server.isAddress(Server.key(to))) {
                Im.ImEvents.IsComposingMessageFailureEvent e = new Im.ImEvents.IsComposingMessageFailureEvent(account.isRegistered() ? 416 : 403);
                handlers.fire(h -> h.onIsComposingMessageFailureEvent(out, e));
                return;
            }
            if (receiver != null && receiver.imApi().acceptedMimeTypes.contains(COMPOSING_MIME)) {
                int state = refreshSeconds > 0 ? Im.IsComposingState_Active : Im.IsComposingState_Idle;
                SipInstantMessage in = new SipInstantMessage(receiver.imApi(), "sip:" + account.getAddress());
                Im.ImEvents.IsComposingMessageEvent e = new Im.ImEvents.IsComposingMessageEvent(from(account), state);
                receiver.imApi().handlers.fire(h -> h.onIsComposingMessageEvent(in, e));
            }
            Im.ImEvents.IsComposingMessageSuccessEvent ok = new Im.ImEvents.IsComposingMessageSuccessEvent(receiver != null ? 200 : 202);
            handlers.fire(h -> h.onIsComposingMessageSuccessEvent(out, ok));
        }
    }

    private static Im.NameAddress from(SipAccount sender) {
        return new Im.NameAddress("sip:" + sender.getAddress(), sender.getSettings().getDisplayName());
    }

    private void receive(SipInstantMessage outgoing, SipAccount sender, String mime, String messageType, String content) {
        SipInstantMessage incoming = new SipInstantMessage(this, "sip:" + sender.getAddress());
        incoming.pairWith(outgoing);
        if (!acceptedMimeTypes.contains(mime)) {
            outgoing.getApi().fail(outgoing, 415, "Unsupported Media Type");
            return;
        }
        Im.ImEvents.IncomingInstantMessageEvent e = new Im.ImEvents.IncomingInstantMessageEvent(
                from(sender), mime, messageType, content,
                Collections.singletonList(new Account.SipHeader("X-Message-Type", messageType == null ? "" : messageType)));
        handlers.fire(h -> h.onIncomingInstantMessageEvent(incoming, e));
        // Handlers that did not take the message leave the sender with a refusal.
        SipPhone.post(incoming::refuseIfNotAccepted);
    }

    void fail(SipInstantMessage out, int code, String text) {
        Im.ImEvents.OutgoingInstantMessageFailureEvent e = new Im.ImEvents.OutgoingInstantMessageFailureEvent(code, text);
        handlers.fire(h -> h.onOutgoingInstantMessageFailureEvent(out, e));
    }

    void succeed(SipInstantMessage out) {
        Im.ImEvents.OutgoingInstantMessageSuccessEvent e = new Im.ImEvents.OutgoingInstantMessageSuccessEvent(200, "OK");
        handlers.fire(h -> h.onOutgoingInstantMessageSuccessEvent(out, e));
    }
}
