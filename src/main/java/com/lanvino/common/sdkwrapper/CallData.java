package com.lanvino.common.sdkwrapper;

import androidx.annotation.NonNull;

/**
 * One call as the wrapper layer tracks it: who, through which account, in which state, and the
 * times and outcome that the call log and analytics read once it has ended. CallManager creates
 * and updates it from the SDK's conversation events; readers get a live object, so they see the
 * call's current values.
 *
 * Written in Java on purpose: Kotlin callers read it both as properties (callId) and through
 * getters (getCallId()).
 */
public class CallData {

    /** How the call was placed. */
    public enum ECallType {
        Generic,
        Video
    }

    /** Where the call stands, following the SDK conversation state. */
    public enum ECallState {
        /** Outgoing, sent and not yet answered or ringing. */
        TRYING,
        /** Outgoing, the far end is ringing. */
        RINGING,
        /** Incoming, not answered yet. */
        INCOMING,
        CONNECTED,
        /** Held from this side. */
        LOCAL_HOLD,
        /** Held by the far end. */
        REMOTE_HOLD,
        ENDED
    }

    public static final int DIRECTION_OUTGOING = 0;
    public static final int DIRECTION_INCOMING = 1;

    public static final int TRANSFER_NONE = 0;
    public static final int TRANSFER_IN_PROGRESS = 1;
    public static final int TRANSFER_COMPLETED = 2;

    /** Media facts kept for the call-end analytics report. */
    public static class AnalyticsData {
        private String mAudioCodec = "";
        private String mVideoCodec = "";
        private boolean mWasInConference;

        public String getAudioCodec() { return mAudioCodec; }
        public void setAudioCodec(@NonNull String codec) { mAudioCodec = codec; }
        public String getVideoCodec() { return mVideoCodec; }
        public void setVideoCodec(@NonNull String codec) { mVideoCodec = codec; }
        /** True once the call has been part of a local conference, even if it left it later. */
        public boolean wasInConference() { return mWasInConference; }
        public void markInConference() { mWasInConference = true; }

        private volatile boolean mOneWayAudio;
        private volatile boolean mNetworkAddressChanged;
        private volatile String mVQmonReport = "";

        /** True once media was found flowing in one direction only during the call. */
        public boolean isOneWayAudio() { return mOneWayAudio; }
        public void markOneWayAudio() { mOneWayAudio = true; }
        /** True once the device's network address changed while the call was up. */
        public boolean isNetworkAddressChanged() { return mNetworkAddressChanged; }
        public void markNetworkAddressChanged() { mNetworkAddressChanged = true; }
        /** The voice quality (VQmon) report of the call, "" while there is none. */
        public String getVQmonReport() { return mVQmonReport; }
        public void setVQmonReport(String report) { mVQmonReport = report == null ? "" : report; }
    }

    private final int mCallId;
    private final int mDirection;
    private final String mAccountNickname;
    private final String mRemoteAddress;
    private final ECallType mCallType;
    private final AnalyticsData mAnalyticsData = new AnalyticsData();
    private final long mCallStartTimestamp;

    private volatile String mRemoteDisplayName;
    private volatile ECallState mState;
    private volatile long mCallAnswerTimestamp;
    private volatile long mCallDisconnectTimestamp;
    private volatile int mStatusCode;
    private volatile int mTransferStatus = TRANSFER_NONE;
    private volatile boolean mAudioEncrypted;
    private volatile boolean mCallRecorded;
    private volatile boolean mVccsCall;
    private volatile boolean mDispositionVM;

    CallData(int callId, int direction, String accountNickname, String remoteAddress,
             String remoteDisplayName, ECallType callType, ECallState state, long startTimestamp) {
        mCallId = callId;
        mDirection = direction;
        mAccountNickname = accountNickname == null ? "" : accountNickname;
        mRemoteAddress = remoteAddress == null ? "" : remoteAddress;
        mRemoteDisplayName = remoteDisplayName == null ? "" : remoteDisplayName;
        mCallType = callType;
        mState = state;
        mCallStartTimestamp = startTimestamp;
    }

    /** The SDK conversation handle, unique among the calls of one process. */
    public int getCallId() { return mCallId; }

    /** {@link #DIRECTION_OUTGOING} or {@link #DIRECTION_INCOMING}. */
    public int getDirection() { return mDirection; }

    public String getAccountNickname() { return mAccountNickname; }

    /** The remote party as the SDK gave it, e.g. "sip:bob@example.com". */
    public String getRemoteAddress() { return mRemoteAddress; }

    /**
     * The user part of the remote address: "sip:+1604555@example.com;transport=tcp" gives
     * "+1604555". An address without a user part is returned without its scheme.
     */
    public String getRemoteUser() {
        String address = mRemoteAddress.trim();
        if (address.startsWith("<") && address.endsWith(">")) {
            address = address.substring(1, address.length() - 1);
        }
        int colon = address.indexOf(':');
        if (colon >= 0 && (address.startsWith("sip:") || address.startsWith("sips:") || address.startsWith("tel:"))) {
            address = address.substring(colon + 1);
        }
        int at = address.indexOf('@');
        if (at >= 0) {
            return address.substring(0, at);
        }
        int param = address.indexOf(';');
        return param >= 0 ? address.substring(0, param) : address;
    }

    public String getRemoteDisplayName() { return mRemoteDisplayName; }

    void setRemoteDisplayName(String name) {
        if (name != null && !name.isEmpty()) mRemoteDisplayName = name;
    }

    public ECallType getCallType() { return mCallType; }

    public ECallState getState() { return mState; }

    void setState(ECallState state) { mState = state; }

    /** Held from this side. */
    public boolean getOnHold() { return mState == ECallState.LOCAL_HOLD; }

    /** A blind transfer needs an answered call, held or not, and no transfer already under way. */
    public boolean isTransferPossible() {
        return (mState == ECallState.CONNECTED || mState == ECallState.LOCAL_HOLD)
                && mTransferStatus == TRANSFER_NONE;
    }

    public boolean isEnded() { return mState == ECallState.ENDED; }

    /** Milliseconds since the epoch. */
    public long getCallStartTimestamp() { return mCallStartTimestamp; }

    /** Milliseconds since the epoch of the first time the call connected; 0 if it never did. */
    public long getCallAnswerTimestamp() { return mCallAnswerTimestamp; }

    void setCallAnswerTimestamp(long timestamp) { mCallAnswerTimestamp = timestamp; }

    /** Milliseconds since the epoch of the end; 0 while the call lasts. */
    public long getCallDisconnectTimestamp() { return mCallDisconnectTimestamp; }

    void setCallDisconnectTimestamp(long timestamp) { mCallDisconnectTimestamp = timestamp; }

    /** The SIP status the call ended with; 0 while it lasts. */
    public int getStatusCode() { return mStatusCode; }

    void setStatusCode(int code) { mStatusCode = code; }

    /** {@link #TRANSFER_NONE}, {@link #TRANSFER_IN_PROGRESS} or {@link #TRANSFER_COMPLETED}. */
    public int getTransferStatus() { return mTransferStatus; }

    void setTransferStatus(int status) { mTransferStatus = status; }

    public boolean getIsAudioEncrypted() { return mAudioEncrypted; }

    public void setAudioEncrypted(boolean encrypted) { mAudioEncrypted = encrypted; }

    public boolean isCallRecorded() { return mCallRecorded; }

    public void setCallRecorded(boolean recorded) { mCallRecorded = recorded; }

    /** A call into a collaboration (VCCS) conference. */
    public boolean isVccsCall() { return mVccsCall; }

    void setVccsCall(boolean vccsCall) { mVccsCall = vccsCall; }

    /** The call rang here and was sent to voicemail. */
    public boolean isDispositionVM() { return mDispositionVM; }

    public void setDispositionVM(boolean dispositionVM) { mDispositionVM = dispositionVM; }

    public AnalyticsData getAnalyticsData() { return mAnalyticsData; }

    @NonNull
    @Override
    public String toString() {
        return "CallData[" + mCallId + (mDirection == DIRECTION_INCOMING ? " from " : " to ")
                + mRemoteAddress + " " + mState + (mStatusCode != 0 ? " " + mStatusCode : "") + "]";
    }
}
