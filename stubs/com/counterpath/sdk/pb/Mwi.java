// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: message-waiting events.
package com.counterpath.sdk.pb;

public final class Mwi {
    private Mwi() {}

    public static final class MwiEvents {
        private MwiEvents() {}

        /** newMessages is -1 when the server does not say how many messages wait. */
        public static class MessageWaitingEvent {
            private final boolean waiting;
            private final int newMessages;
            private final int oldMessages;
            public MessageWaitingEvent(boolean waiting, int newMessages, int oldMessages) {
                this.waiting = waiting; this.newMessages = newMessages; this.oldMessages = oldMessages;
            }
            public boolean getWaiting() { return waiting; }
            public int getNewMessages() { return newMessages; }
            public int getOldMessages() { return oldMessages; }
        }
    }
}
