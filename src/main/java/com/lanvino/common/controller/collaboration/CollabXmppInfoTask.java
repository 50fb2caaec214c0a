/*
 * Finishes XMPP chat setup for a conference, running on the Timer thread that
 * CollabCallsApiListener schedules. It builds chat info from the XMPP account event and publishes
 * it at once on the controller's chat-info subject. It then starts chat initialisation with the
 * room JID, user name, password and chosen account. Only on success does it store the info on the
 * controller and fire chat-started; on failure it fires an XMPP connection error.
 */
package com.lanvino.common.controller.collaboration;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.counterpath.sdk.pb.VccsConference;

import java.util.TimerTask;

class CollabXmppInfoTask extends TimerTask {
    private static final String TAG = "CollaborationController";

    final CollabCallsApiListener outer;

    final VccsConference.XMPPAccountInfoEvent event;

    final Account account;

    CollabXmppInfoTask(CollabCallsApiListener outer, VccsConference.XMPPAccountInfoEvent event, Account account) {
        this.outer = outer;
        this.event = event;
        this.account = account;
    }

    @Override
    public void run() {
        final CollabXmppChatInfo xmppChatInfo = new CollabXmppChatInfo(
                event.getDomain(),
                event.getProxy(),
                event.getPort(),
                event.getChatRoomJid(),
                event.getUserName(),
                event.getPassword());
        // Subscribers receive the info before initCollabChat completes. mCollabXmppChatInfo is set
        // later, and only on success.
        outer.collabController.mCollabXmppChatInfoSubject.onNext(Optional.strict(xmppChatInfo));
        // Wait for CollabChat to init and then fire
        outer.collabController.mInitCollabChatDisposable = outer.collabController.getChatApi().initCollabChat(
                xmppChatInfo.getChatRoomJid(),
                xmppChatInfo.getUsername(),
                xmppChatInfo.getPassword(),
                account)
                .subscribe(box -> {
                    // The info is stored before chat-started fires, so listeners reacting to that
                    // event can read it from the controller.
                    outer.collabController.mCollabXmppChatInfo = xmppChatInfo;
                    Log.i(TAG, "onXMPPAccountInfo: " + outer.collabController.mCollabXmppChatInfo);
                    outer.collabController.fireOnCollabChatStarted();
                }, throwable -> {
                    Log.i(TAG, "onXMPPAccountInfo: Error" + throwable.getMessage());
                    outer.collabController.fireOnCollabError(R.string.tCollab_Error_XmppConnection);
                });
    }
}
