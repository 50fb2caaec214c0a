// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP one-to-one chat events.
package com.counterpath.sdk.pb;

public final class Xmppchat {
    private Xmppchat() {}

    public static final int ChatState_Active = 1;
    public static final int ChatState_Composing = 2;
    public static final int DeliveryStatus_Delivered = 1;
    public static final int DeliveryStatus_Failed = 2;

    public static final class XmppChatEvents {
        private XmppChatEvents() {}

        public static class NewChatEvent {
            private final String remote;
            public NewChatEvent(String remote) { this.remote = remote; }
            public String getRemote() { return remote; }
        }

        public static class ChatEndedEvent {
            private final int xmppChatHandle;
            public ChatEndedEvent(int handle) { xmppChatHandle = handle; }
            public int getXmppChatHandle() { return xmppChatHandle; }
        }

        public static class NewMessageEvent {
            private final long timestamp;
            private final int millisecond;
            private final String messageId, from, threadId, messageContent;
            public NewMessageEvent(long timeMillis, String messageId, String from, String threadId, String content) {
                timestamp = timeMillis / 1000; millisecond = (int) (timeMillis % 1000);
                this.messageId = messageId; this.from = from; this.threadId = threadId; messageContent = content;
            }
            /** Seconds since the epoch. */
            public long getTimestamp() { return timestamp; }
            public int getMillisecond() { return millisecond; }
            public String getMessageId() { return messageId; }
            public String getFrom() { return from; }
            public String getThreadId() { return threadId; }
            public String getMessageContent() { return messageContent; }
        }

        public static class IsComposingMessageEvent {
            private final int state;
            public IsComposingMessageEvent(int state) { this.state = state; }
            public int getState() { return state; }
        }

        /** Events about one sent message carry the handle sendMessage returned. */
        public static class MessageEvent {
            private final int message;
            public MessageEvent(int message) { this.message = message; }
            public int getMessage() { return message; }
        }

        public static class SendMessageSuccessEvent extends MessageEvent {
            private final String messageId, threadId;
            public SendMessageSuccessEvent(int message, String messageId, String threadId) { super(message); this.messageId = messageId; this.threadId = threadId; }
            public String getMessageId() { return messageId; }
            public String getThreadId() { return threadId; }
        }

        public static class SendMessageFailureEvent extends MessageEvent {
            public SendMessageFailureEvent(int message) { super(message); }
        }

        public static class MessageDeliveredEvent extends MessageEvent {
            private final int messageDeliveryStatus;
            public MessageDeliveredEvent(int message, int status) { super(message); messageDeliveryStatus = status; }
            public int getMessageDeliveryStatus() { return messageDeliveryStatus; }
        }

        public static class MessageDeliveryErrorEvent extends MessageEvent {
            private final int messageDeliveryStatus;
            public MessageDeliveryErrorEvent(int message, int status) { super(message); messageDeliveryStatus = status; }
            public int getMessageDeliveryStatus() { return messageDeliveryStatus; }
        }

        public static class MessageDisplayedEvent extends MessageEvent {
            public MessageDisplayedEvent(int message) { super(message); }
        }

        public static class NotifyMessageDeliveredSuccessEvent extends MessageEvent {
            public NotifyMessageDeliveredSuccessEvent(int message) { super(message); }
        }

        public static class NotifyMessageDisplayedSuccessEvent extends MessageEvent {
            public NotifyMessageDisplayedSuccessEvent(int message) { super(message); }
        }

        public static class ValidateChatHandleResultEvent {
            private final boolean valid;
            public ValidateChatHandleResultEvent(boolean valid) { this.valid = valid; }
            public boolean isValid() { return valid; }
        }

        public static class ErrorEvent {
            private final String errorText;
            public ErrorEvent(String errorText) { this.errorText = errorText; }
            public String getErrorText() { return errorText; }
        }
    }
}
