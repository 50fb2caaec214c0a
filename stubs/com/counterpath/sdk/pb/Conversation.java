// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: call (conversation) states, events and statistics.
package com.counterpath.sdk.pb;

public final class Conversation {
    private Conversation() {}

    public static final int ConversationState_None = 0;
    public static final int ConversationState_LocalOriginated = 1;   // trying
    public static final int ConversationState_RemoteOriginated = 2;  // incoming, not answered
    public static final int ConversationState_RemoteRinging = 3;
    public static final int ConversationState_Connected = 4;
    public static final int ConversationState_LocalHold = 5;
    public static final int ConversationState_Ended = 6;
    public static final int ConversationState_RemoteHold = 7;

    public static final int CallQuality_Unknown = 0;
    public static final int CallQuality_Good = 1;
    public static final int CallQuality_Poor = 2;

    public static final int EndReason_LocalHangup = 1;
    public static final int EndReason_RemoteHangup = 2;
    public static final int EndReason_Rejected = 3;
    public static final int EndReason_NotFound = 4;
    public static final int EndReason_Transferred = 5;

    public static class ConversationStatistics {
        private final com.counterpath.sdk.pb.nano.Conversation.ConversationStatistics nano;
        public ConversationStatistics(com.counterpath.sdk.pb.nano.Conversation.ConversationStatistics nano) { this.nano = nano; }
        public com.counterpath.sdk.pb.nano.Conversation.ConversationStatistics getNano() { return nano; }
        public int getVideoChannelsCount() { return nano.videoChannels.length; }
        public VideoStatistics getVideoChannels(int index) { return new VideoStatistics(nano.videoChannels[index]); }

        public static class VideoStatistics {
            private final com.counterpath.sdk.pb.nano.Conversation.VideoStatistics nano;
            public VideoStatistics(com.counterpath.sdk.pb.nano.Conversation.VideoStatistics nano) { this.nano = nano; }
            public Size getEncoder() { return new Size(nano.encoderWidth, nano.encoderHeight); }
            public Size getDecoder() { return new Size(nano.decoderWidth, nano.decoderHeight); }
        }

        public static class Size {
            private final int width, height;
            public Size(int width, int height) { this.width = width; this.height = height; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
        }
    }

    public static final class ConversationEvents {
        private ConversationEvents() {}

        public static class NewConversationEvent {
            private final String remoteAddress, remoteDisplayName;
            private final boolean incoming, remoteVideo;
            public NewConversationEvent(String remoteAddress, String remoteDisplayName, boolean incoming) {
                this(remoteAddress, remoteDisplayName, incoming, false);
            }
            public NewConversationEvent(String remoteAddress, String remoteDisplayName, boolean incoming, boolean remoteVideo) {
                this.remoteAddress = remoteAddress; this.remoteDisplayName = remoteDisplayName; this.incoming = incoming;
                this.remoteVideo = remoteVideo;
            }
            /** The caller offers video. */
            public boolean isRemoteVideo() { return remoteVideo; }
            public String getRemoteAddress() { return remoteAddress; }
            public String getRemoteDisplayName() { return remoteDisplayName; }
            public boolean isIncoming() { return incoming; }
        }

        public static class ConversationStateChangedEvent {
            private final int previousState, conversationState;
            public ConversationStateChangedEvent(int previousState, int state) { this.previousState = previousState; conversationState = state; }
            public int getPreviousState() { return previousState; }
            public int getConversationState() { return conversationState; }
        }

        public static class ConversationEndedEvent {
            private final int endReason;
            private final ConversationStatistics statistics;
            public ConversationEndedEvent(int endReason, ConversationStatistics statistics) { this.endReason = endReason; this.statistics = statistics; }
            public int getEndReason() { return endReason; }
            public ConversationStatistics getStatistics() { return statistics; }
        }

        public static class ConversationMediaChangedEvent {
            private final boolean remoteVideo;
            public ConversationMediaChangedEvent(boolean remoteVideo) { this.remoteVideo = remoteVideo; }
            /** The far side sends video. */
            public boolean isRemoteVideo() { return remoteVideo; }
        }

        public static class TransferRequestedEvent {
            private final String transferTarget;
            public TransferRequestedEvent(String target) { transferTarget = target; }
            public String getTransferTarget() { return transferTarget; }
        }
    }
}
