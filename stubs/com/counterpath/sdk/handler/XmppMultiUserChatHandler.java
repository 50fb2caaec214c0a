// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP chat room callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.*;

public interface XmppMultiUserChatHandler {
    void onRoomBookmarksReceived(XmppMultiUserChat chat, RoomBookmarksReceivedEvent event);
    void onServiceAvailability(XmppMultiUserChat chat, ServiceAvailabilityEvent event);
    void onMultiUserChatConfigurationRequested(XmppMultiUserChat chat, MultiUserChatConfigurationRequestedEvent event);
    void onMultiUserChatRoomStateChanged(XmppMultiUserChat chat, MultiUserChatRoomStateChangedEvent event);
    void onRoomListRetrieved(XmppAccount account, RoomListRetrievedEvent event);
    void onMultiUserChatReady(XmppMultiUserChat chat, MultiUserChatReadyEvent event);
    void onSendMessageSuccess(XmppMultiUserChat chat, SendMessageSuccessEvent event);
    void onSendMessageFailure(XmppMultiUserChat chat, SendMessageFailureEvent event);
    void onMultiUserChatNewMessage(XmppMultiUserChat chat, MultiUserChatNewMessageEvent event);
    void onMultiUserChatError(XmppMultiUserChat chat, MultiUserChatErrorEvent event);
    void onMultiUserChatInvitationReceived(XmppMultiUserChat chat, MultiUserChatInvitationReceivedEvent event);
    void onParticipantAdded(XmppMultiUserChat chat, ParticipantAddedEvent event);
    void onParticipantRemoved(XmppMultiUserChat chat, ParticipantRemovedEvent event);
    void onParticipantUpdated(XmppMultiUserChat chat, ParticipantUpdatedEvent event);
    void onMultiUserChatListRequested(XmppMultiUserChat chat, MultiUserChatListRequestedEvent event);
    void onLocalUserLeft(XmppMultiUserChat chat, LocalUserLeftEvent event);
    void onMultiUserChatSubjectChanged(XmppMultiUserChat chat, MultiUserChatSubjectChangedEvent event);
    void onMultiUserChatInvitationDeclined(XmppMultiUserChat chat, MultiUserChatInvitationDeclinedEvent event);
    void onParticipantSelfUpdated(XmppMultiUserChat chat, ParticipantSelfUpdatedEvent event);
    void onParticipantChatStateReceived(XmppMultiUserChat chat, ParticipantChatStateEvent event);
}
