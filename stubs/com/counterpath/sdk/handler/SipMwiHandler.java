// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: message-waiting callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipMwiApi;
import com.counterpath.sdk.pb.Mwi;

public interface SipMwiHandler {
    void onMessageWaiting(SipMwiApi api, Mwi.MwiEvents.MessageWaitingEvent event);
}
