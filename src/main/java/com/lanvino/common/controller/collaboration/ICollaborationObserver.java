/*
 * Callback interface for collaboration events, extending IRealCtrlObserver. It covers recording
 * and mute changes, participant updates, errors, the PIN flow, join prompts, chat start,
 * screenshare, voice activity, self events and conference changes.
 */
package com.lanvino.common.controller.collaboration;

import android.net.Uri;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.util.BriaError;
import com.counterpath.sdk.pb.VccsConference;

import java.util.List;

public interface ICollaborationObserver extends IRealCtrlObserver {
    void onNetworkRecordingChanged(boolean isRecording);

    /**
     * Delivers a change as three lists: added, removed and dirty entries. onNewParticipantList
     * delivers a whole list instead.
     */
    void onParticipantListChanged(List<VccsConference.ParticipantStatus> addedParties, List<VccsConference.ParticipantStatus> removedParties, List<VccsConference.ParticipantStatus> dirtyParties);

    void onNewParticipantList(List<VccsConference.ParticipantStatus> participants);

    /**
     * The int is a string resource id, of the same kind as the
     * R.string.tCollab_Error_XmppConnection value the listener and task pass to fireOnCollabError.
     */
    void onCollabError(int tStringError);

    void onPinSubscriptionSuccess(String pin);

    void onPinSubscriptionFailed(String errorMsg);

    void onConferenceLockedSubscribeFailed();

    void onPinRequired();

    void onCollabCallError(BriaError errorCode);

    /**
     * This and the next three callbacks begin with a capital O, and implementers must match that
     * spelling.
     */
    void OnCollabConnectionFailed();

    void OnRequestVccsPrompt(Uri newConferenceUrl);

    void OnSameVccsJoinRequested();

    void OnCollabSubscribeFail(String text);

    void onCollabEnded();

    void onCollabChatStarted();

    void onVccsConnectionChanged(boolean isConnected);

    void onCollabKillActivity();

    void onPresenterInfoChanged();

    void onScreenshareStarted(String text);

    void onScreenshareStopped();

    void onScreenshareUpdate();

    void onParticipantVoiceActivityChanged(VccsConference.OnVoiceActivityChanged activityChanged);

    void onSelfKicked();

    void onSelfJoinedConference();

    void onSelfNetworkMuteChanged();

    void onConferenceIsLocked();

    void onConferenceChanged(SimpleVccsConference conference);
}
