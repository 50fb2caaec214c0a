/*
 * Declares the operations callers can request of the collaboration layer. These cover moderating a
 * VCCS conference, joining from a link, network mute and recording, screenshare, video floor and
 * layout, conference chat details and a reactive API. Only signatures appear here; how each is
 * carried out is left to the implementing class.
 */
package com.lanvino.common.controller.collaboration;

import android.net.Uri;
import android.util.SparseArray;

import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.sdkwrapper.CallData;
import com.counterpath.sdk.SipVccsAccountApi;
import com.counterpath.sdk.pb.VccsConference;

public interface ICollaborationActions {
    void setLockConference(boolean isLocked);

    /**
     * Participants are identified by an int id here and in kickParticipant, setVideoFloor and
     * setScreenSharePresenter.
     */
    void muteParticipant(boolean isMute, int participantId);

    void kickParticipant(int participantId);

    void setChime(boolean isOn);

    void setLockBridgeMute(boolean isOn);

    void sendPinAuthentication(String pinCode);

    SimpleVccsConference getMonitoredConference();

    boolean isMuteAllParticipants();

    void setMuteAllParticipant(boolean isMute);

    boolean isLockBridgeMute();

    boolean isChimeActive();

    void tryToJoinCollabConference(Uri RequestedVccsUrl);

    boolean startCollaboration(Uri uri);

    boolean equalsVccsLink(String link);

    // network actions
    boolean getNetworkRecordingStatus();

    boolean isNetworkMuted();

    void networkMute(boolean isMuted);

    boolean isRecordingPossible(int callID);

    void setNetworkRecording(boolean isRecording);

    /**
     * CollabCallsApiListener calls setRecordingCall(false) on CollaborationController just before
     * leaving a conference whose call has ended.
     */
    void setRecordingCall(boolean isRecording);

    boolean hasVccsConnection();

    // Screenshare
    boolean isConferenceLive();

    boolean isConferenceLocked();

    boolean isScreenshareActive();

    CallData getConferenceCall();

    String getScreenshareUrl();

    boolean isCollabStatusConnecting();

    /**
     * Two overloads, one by call id and one by CallData. The listener uses the int form with
     * CallInfo.getCallId() to decide whether a new call belongs to the monitored conference.
     */
    boolean isConferenceCall(int callId);

    boolean isConferenceCall(CallData call);

    /**
     * Callers get this no-argument form. The listener instead calls leaveConference(true) on
     * CollaborationController and keeps its boolean result.
     */
    boolean leaveConference();

    boolean hasConferenceCall();

    SparseArray<VccsConference.OnVoiceActivityChanged> getVoiceActivityChangeList();

    SipVccsAccountApi.CrackVCCSURLResult parseLink(String link);

    boolean hasAssignedVideoFloor();

    void setVideoFloor(int participantID);

    int getVideoLayout();

    void setVideoLayout(VccsConference.VideoLayout videoLayout);

    void setScreenSharePresenter(int vccsParticipantID);

    //Alternative Screenshare
    boolean isAlternativeScreenshareAvailable();

    /**
     * The name starts with a capital G, and callers and implementers must use that spelling.
     */
    ScreenShareConfig GetScreenShareConfig();

    CollabXmppChatInfo getConferenceChatInfo();

    ReactiveCollabApi rx();

    /**
     * CollaborationController's isCollabAvailable is the first check in both listener callbacks.
     * When it is false, call events are only logged and ignored.
     */
    boolean isCollabAvailable();
}
