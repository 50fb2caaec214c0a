// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one XMPP one-to-one chat.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppchat;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * sendMessage() needs a connected account and a started chat; the server takes the message (sent)
 * and delivers it (delivered). A recipient connected here gets it in its chat with the sender,
 * opened as a new chat when there is none.
 */
public class XmppChat {
    private final int handle = SipPhone.nextHandle();
    private final XmppApiChat api;
    private final boolean incoming;
    private final String threadId = UUID.randomUUID().toString();
    private String remote = "";
    private boolean started;
    private boolean ended;

    XmppChat(XmppApiChat api, boolean incoming) {
        this.api = api;
        this.incoming = incoming;
        this.started = incoming;
    }

    public int handle() { return handle; }
    public XmppApiChat getApi() { return api; }
    public String getRemote() { return remote; }
    boolean isOpen() { return !ended; }

    public void addParticipant(String jid) { remote = Server.key(jid); }

    public void start() { synchronized (Server.INSTANCE) { if (!ended) started = true; } }

    /** Takes an incoming chat; an outgoing one is already accepted by starting it. */
    public void accept() { synchronized (Server.INSTANCE) { if (!ended && incoming) started = true; } }

    public void end() {
        synchronized (Server.INSTANCE) {
            if (ended) return;
            ended = true;
            api.closed(this);
            XmppChatEvents.ChatEndedEvent e = new XmppChatEvents.ChatEndedEvent(handle);
            api.handlers.fire(h -> h.onChatEnded(this, e));
        }
    }

    /**
     * Returns the handle the events about this message carry. As over a network, the message
     * reaches the server a moment (100 ms) after this returns.
     */
    public int sendMessage(String text) {
        int message = SipPhone.nextHandle();
        NETWORK.schedule(() -> deliver(message, text), 100, TimeUnit.MILLISECONDS);
        return message;
    }

    private static final ScheduledExecutorService NETWORK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "xmpp-chat-network");
        t.setDaemon(true);
        return t;
    });

    private int deliver(int message, String text) {
        synchronized (Server.INSTANCE) {
            if (ended || !started || !api.getAccount().isConnected() || !Server.isAddress(remote)) {
                XmppChatEvents.SendMessageFailureEvent e = new XmppChatEvents.SendMessageFailureEvent(message);
                api.handlers.fire(h -> h.onSendMessageFailure(this, e));
                return message;
            }
            String messageId = UUID.randomUUID().toString();
            XmppChatEvents.SendMessageSuccessEvent sent = new XmppChatEvents.SendMessageSuccessEvent(message, messageId, threadId);
            api.handlers.fire(h -> h.onSendMessageSuccess(this, sent));
            XmppAccount receiver = Server.INSTANCE.xmppAccounts.get(remote);
            if (receiver != null) {
                XmppChat theirs = receiver.chatApi().chatWith(api.getAccount().getBareJid());
                XmppChatEvents.NewMessageEvent in = new XmppChatEvents.NewMessageEvent(System.currentTimeMillis(), messageId,
                        api.getAccount().getBareJid(), threadId, text == null ? "" : text);
                theirs.api.handlers.fire(h -> h.onNewMessage(theirs, in));
            }
            XmppChatEvents.MessageDeliveredEvent delivered = new XmppChatEvents.MessageDeliveredEvent(message, Xmppchat.DeliveryStatus_Delivered);
            api.handlers.fire(h -> h.onMessageDelivered(this, delivered));
            return message;
        }
    }

    /** refreshSeconds > 0 tells the other side this user is typing; 0 that it stopped. */
    public void setComposingMessage(int refreshSeconds, int idleSeconds) {
        synchronized (Server.INSTANCE) {
            XmppAccount receiver = Server.INSTANCE.xmppAccounts.get(remote);
            if (ended || receiver == null || !api.getAccount().isConnected()) return;
            XmppChat theirs = receiver.chatApi().chatWith(api.getAccount().getBareJid());
            XmppChatEvents.IsComposingMessageEvent e = new XmppChatEvents.IsComposingMessageEvent(
                    refreshSeconds > 0 ? Xmppchat.ChatState_Composing : Xmppchat.ChatState_Active);
            theirs.api.handlers.fire(h -> h.onIsComposingMessage(theirs, e));
        }
    }

    /** The id a message has in the remote sync store: "messageId:threadId". */
    public String GetRemoteSyncUniqueID2(String messageId, String threadId) {
        return (messageId == null ? "" : messageId) + ":" + (threadId == null ? "" : threadId);
    }

    @Override public String toString() { return "XmppChat[" + handle + " " + remote + "]"; }
}
