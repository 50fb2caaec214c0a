/*
 * Handles call events from the calls API for the collaboration controller, reading and writing
 * that controller's fields directly. When a new call belongs to the monitored VCCS conference, it
 * requests XMPP account info. It then chooses a chat account, which is the entity manager's XMPP
 * account or, for guest access, a temporary account built from the event. It hands chat setup to
 * CollabXmppInfoTask on a one-shot Timer after 1500 ms. When that conference's call ends, it
 * either leaves the conference or force-unsubscribes, depending on whether the VCCS account is
 * registered.
 */
package com.lanvino.common.controller.collaboration;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.SipAddressUtils;
import com.counterpath.sdk.pb.VccsConference;

import java.util.Timer;
import java.util.TimerTask;

class CollabCallsApiListener extends CallsApiAdapter {
    private static final String TAG = "CollaborationController";

    /**
     * Shared controller state. CollabXmppInfoTask reaches it through this field.
     */
    final CollaborationController collabController;

    CollabCallsApiListener(CollaborationController collabController) {
        this.collabController = collabController;
    }

    @Override
    public void onNewCall(CallInfo info, boolean isVideoCall) {
        if (!collabController.isCollabAvailable()) {
            Log.d(TAG, "Not VCCS-capable, ignoring..");
            return;
        }

        if (!info.isVccsCall()) {
            return;
        }
        if (collabController.mVccsAccount == null || collabController.mMonitoredConference == null || collabController.mMonitoredConference.getDetails() == null) {
            Log.w(TAG, "No conference active, cannot end subscription");
            return;
        }
        // Only the call belonging to the monitored conference starts chat setup. Other VCCS calls
        // stop here.
        if (!collabController.isConferenceCall(info.getCallId())) {
            return;
        }

        // get XMPP account info
        collabController.mCollabConnecting = false;
        // Any earlier XMPP info subscription is disposed first, so its reply can no longer start
        // chat setup alongside this one.
        collabController.dispose(collabController.mXmppAccountInfoDisposable);
        collabController.mXmppAccountInfoDisposable = collabController.mVccsConferenceApi_rx.getXmppAccountInfo(
                collabController.mVccsAccount == null ? -1 : collabController.mVccsAccount.getId(),
                collabController.mMonitoredConference.getHandle(),
                collabController.mMonitoredConference.isGuestAccess())
                .subscribe(xmppAccountInfoEventEventHolder -> {
                    final VccsConference.XMPPAccountInfoEvent event = xmppAccountInfoEventEventHolder.getData();
                    // Default chat account. The guest branch below may replace it.
                    Account chatAccount = collabController.mEntityManager.getXmppChatAccount();

                    // For guest access, the generic XMPP template is filled with the event's
                    // display name, user, password, domain and proxy, then created as a temporary
                    // account and enabled. If creation reports an error, the default account from
                    // the entity manager stays in use.
                    if (collabController.mMonitoredConference.isGuestAccess()) {
                        final AccountTemplate template = new AccountTemplate("Direct VCCS",
                                collabController.mSettingsC.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Xmpp));

                        template.set(EAccountSetting.AccountName, "Collab XMPP");
                        template.set(EAccountSetting.DisplayName, event.getDisplayName());
                        template.set(EAccountSetting.UserName, SipAddressUtils.getUser(event.getUserName()));
                        template.set(EAccountSetting.Password, event.getPassword());
                        template.set(EAccountSetting.Domain, event.getDomain());
                        template.set(EAccountSetting.OutProxy, event.getProxy());

                        final IAccounts.CreateAccountResult result = collabController.mAccountsC.createTemporaryAccount(template);
                        if (result.error == null) {
                            chatAccount = result.account;
                            collabController.mAccountsC.enableAccount(chatAccount);
                        }
                    }

                    // With no usable account, stored chat info is cleared and Optional.missing()
                    // is published, so subscribers learn that no chat will start.
                    if (chatAccount == null) {
                        collabController.mCollabXmppChatInfo = null;
                        collabController.mCollabXmppChatInfoSubject.onNext(Optional.missing());
                        Log.w(TAG, "No valid XMPP account for chat");
                        return;
                    }

                    // start the chat setup after 1500ms
                    Timer timerSendTaskPrivateView = new Timer();
                    // Inside this lambda, this is the enclosing CollabCallsApiListener, which the
                    // task uses to reach the controller.
                    final TimerTask xmppInfoTask = new CollabXmppInfoTask(this, event, chatAccount);
                    // Each Timer owns its own thread. Cancelling it in finally after the single
                    // run ends that thread even if the task throws.
                    timerSendTaskPrivateView.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                xmppInfoTask.run();
                            } finally {
                                timerSendTaskPrivateView.cancel();
                            }
                        }
                    }, 1500);
                },
                throwable -> {
                    // Conference failures are logged with their reason and reported as an XMPP
                    // connection error string. Any other throwable goes to CrashInDebug.
                    if (throwable instanceof CollabConferenceFailure) {
                        CollabConferenceFailure failure = (CollabConferenceFailure) throwable;
                        Log.e(TAG, "XMPP failure. Reason: " + failure.getFailureReason());
                        collabController.fireOnCollabError(R.string.tCollab_Error_XmppConnection);
                    } else {
                        CrashInDebug.with(TAG, throwable);
                    }
                });
    }

    @Override
    public void onCallEnded(CallInfo info, boolean isRemoteHold) {
        if (!collabController.isCollabAvailable()) {
            Log.d(TAG, "Not VCCS-capable, ignoring..");
            return;
        }

        if (!info.isVccsCall()) {
            return;
        }
        if (collabController.mVccsAccount == null || collabController.mMonitoredConference == null || collabController.mMonitoredConference.getDetails() == null) {
            Log.w(TAG, "No conference active, cannot end subscription");
            return;
        }

        // Teardown happens only when the ended call's id matches the conference call. A null
        // conference call or another call's end does nothing.
        final CallData conferenceCall = collabController.getConferenceCall();
        Log.d(TAG, "onCallEnded: Conference call = " + conferenceCall + ", endedCall = " + info);
        Log.d(TAG, "onCallEnded: VccsAccount State = " + collabController.mVccsAccount.getState());
        if (conferenceCall != null && info.getCallId() == conferenceCall.getCallId()) {
            // With the VCCS account registered, recording is switched off and
            // leaveConference(true) runs, and its result is kept as the leave-in-progress flag.
            // Otherwise forceUnsubscribe(null) is used.
            if (collabController.mVccsAccount.getState() == EAccountState.REGISTERED) {
                collabController.setRecordingCall(false);
                collabController.mLeaveConferenceInProgress = collabController.leaveConference(true);
            } else {
                Log.d(TAG, "onCallEnded: vccs acc state is not registered,call force unsubscribe");
                collabController.forceUnsubscribe(null);
            }
        }
    }
}
