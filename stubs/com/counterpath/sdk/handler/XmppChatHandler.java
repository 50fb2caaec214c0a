// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP chat callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppChat;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

public interface XmppChatHandler {
    void onNewChat(XmppChat chat, XmppChatEvents.NewChatEvent event);
    void onChatEnded(XmppChat chat, XmppChatEvents.ChatEndedEvent event);
    void onNewMessage(XmppChat chat, XmppChatEvents.NewMessageEvent event);
    void onIsComposingMessage(XmppChat chat, XmppChatEvents.IsComposingMessageEvent event);
    void onSendMessageSuccess(XmppChat chat, XmppChatEvents.SendMessageSuccessEvent event);
    void onSendMessageFailure(XmppChat chat, XmppChatEvents.SendMessageFailureEvent event);
    void onMessageDelivered(XmppChat chat, XmppChatEvents.MessageDeliveredEvent event);
    void onMessageDeliveryError(XmppChat chat, XmppChatEvents.MessageDeliveryErrorEvent event);
    void onMessageDisplayed(XmppChat chat, XmppChatEvents.MessageDisplayedEvent event);
    void onNotifyMessageDeliveredSuccess(XmppChat chat, XmppChatEvents.NotifyMessageDeliveredSuccessEvent event);
    void onNotifyMessageDisplayedSuccess(XmppChat chat, XmppChatEvents.NotifyMessageDisplayedSuccessEvent event);
    void onValidateChatHandleResult(XmppChat chat, XmppChatEvents.ValidateChatHandleResultEvent event);
    void onError(XmppChat chat, XmppChatEvents.ErrorEvent event);
}
