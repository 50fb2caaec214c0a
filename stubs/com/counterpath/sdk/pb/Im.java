// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: SIP instant message events.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Im {
    private Im() {}

    public static final int MimeType_TextPlain = 1;
    public static final int MimeType_TextHtml = 2;
    public static final int IsComposingState_Idle = 1;
    public static final int IsComposingState_Active = 2;

    public static class NameAddress {
        private final String address;
        private final String displayName;
        public NameAddress(String address, String displayName) { this.address = address; this.displayName = displayName; }
        public String getAddress() { return address; }
        public String getDisplayName() { return displayName; }
        @Override public String toString() { return displayName.isEmpty() ? address : displayName + " <" + address + ">"; }
    }

    public static final class ImEvents {
        private ImEvents() {}

        public static class IncomingInstantMessageEvent {
            private final NameAddress from;
            private final String mimeType;
            private final String messageType;
            private final String content;
            private final List<Account.SipHeader> nonStandardHeaders;
            public IncomingInstantMessageEvent(NameAddress from, String mimeType, String messageType, String content, List<Account.SipHeader> headers) {
                this.from = from; this.mimeType = mimeType; this.messageType = messageType; this.content = content;
                this.nonStandardHeaders = Collections.unmodifiableList(new ArrayList<>(headers));
            }
            public NameAddress getFrom() { return from; }
            public String getMimeType() { return mimeType; }
            public String getMessageType() { return messageType; }
            public String getContent() { return content; }
            public List<Account.SipHeader> getNonStandardHeaders() { return nonStandardHeaders; }
        }

        public static class OutgoingInstantMessageSuccessEvent {
            private final int signalingStatusCode;
            private final String signalingResponseText;
            public OutgoingInstantMessageSuccessEvent(int code, String text) { signalingStatusCode = code; signalingResponseText = text; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
            public String getSignalingResponseText() { return signalingResponseText; }
        }

        public static class OutgoingInstantMessageFailureEvent {
            private final int signalingStatusCode;
            private final String signalingResponseText;
            public OutgoingInstantMessageFailureEvent(int code, String text) { signalingStatusCode = code; signalingResponseText = text; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
            public String getSignalingResponseText() { return signalingResponseText; }
        }

        public static class IsComposingMessageEvent {
            private final NameAddress from;
            private final int isComposingMessageState;
            public IsComposingMessageEvent(NameAddress from, int state) { this.from = from; isComposingMessageState = state; }
            public NameAddress getFrom() { return from; }
            public int getIsComposingMessageState() { return isComposingMessageState; }
        }

        public static class IsComposingMessageSuccessEvent {
            private final int signalingStatusCode;
            public IsComposingMessageSuccessEvent(int code) { signalingStatusCode = code; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
        }

        public static class IsComposingMessageFailureEvent {
            private final int signalingStatusCode;
            public IsComposingMessageFailureEvent(int code) { signalingStatusCode = code; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
        }
    }
}
