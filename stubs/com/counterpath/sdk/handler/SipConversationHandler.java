// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: call (conversation) callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.pb.Conversation.ConversationEvents;

public interface SipConversationHandler {
    void onNewConversation(SipConversation conversation, ConversationEvents.NewConversationEvent event);
    void onConversationStateChanged(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent event);
    void onConversationEnded(SipConversation conversation, ConversationEvents.ConversationEndedEvent event);
    /** The far side started or stopped sending video. */
    default void onConversationMediaChanged(SipConversation conversation, ConversationEvents.ConversationMediaChangedEvent event) {}
    /** The far side sent DTMF digits on the call. */
    default void onConversationDtmf(SipConversation conversation, String digits) {}
}
