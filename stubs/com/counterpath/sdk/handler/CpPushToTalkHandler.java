// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: push-to-talk callbacks (override the ones wanted).
package com.counterpath.sdk.handler;

import com.counterpath.sdk.CpPushToTalk;
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents;

public class CpPushToTalkHandler {
    public void onPttServiceStarted(int serviceHandle, PushToTalkEvents.PttServiceStartedEvent event) {}
    public void onPttServiceStatusChanged(int serviceHandle, PushToTalkEvents.PttServiceStatusChangedEvent event) {}
    public void onPttSessionStateChanged(CpPushToTalk session, PushToTalkEvents.PttSessionStateChangedEvent event) {}
    public void onPttIncomingCall(CpPushToTalk session, PushToTalkEvents.PttIncomingCallEvent event) {}
    public void onPttSessionError(CpPushToTalk session, PushToTalkEvents.PttSessionErrorEvent event) {}
    public void onPttEndpointList(int serviceHandle, PushToTalkEvents.PttEndpointListEvent event) {}
}
