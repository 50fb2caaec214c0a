// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: plain-field call statistics.
package com.counterpath.sdk.pb.nano;

public final class Conversation {
    private Conversation() {}

    public static final class ConversationStatistics {
        public int callQuality;
        public VideoStatistics[] videoChannels = new VideoStatistics[0];
    }

    public static final class VideoStatistics {
        public int encoderWidth, encoderHeight, decoderWidth, decoderHeight;
    }
}
