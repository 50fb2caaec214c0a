// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: calls (conversations) of one SIP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipConversationHandler;

public class SipConversationApi {
    private final SipAccount account;
    final HandlerList<SipConversationHandler> handlers = new HandlerList<>();

    SipConversationApi(SipAccount account) { this.account = account; }

    public static SipConversationApi get(SipAccount account) { return account == null ? null : account.conversationApi(); }

    public SipAccount getAccount() { return account; }
    public void addHandler(SipConversationHandler h) { handlers.add(h); }
    public void removeHandler(SipConversationHandler h) { handlers.remove(h); }

    /** An outgoing call: add the callee with addParticipant(), then start(). */
    public SipConversation createConversation() { return new SipConversation(this, false, ""); }
}
