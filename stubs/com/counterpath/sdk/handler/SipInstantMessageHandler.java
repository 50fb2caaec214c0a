// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: SIP instant message callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipInstantMessage;
import com.counterpath.sdk.pb.Im.ImEvents;

public interface SipInstantMessageHandler {
    void onIncomingInstantMessageEvent(SipInstantMessage im, ImEvents.IncomingInstantMessageEvent event);
    void onOutgoingInstantMessageSuccessEvent(SipInstantMessage im, ImEvents.OutgoingInstantMessageSuccessEvent event);
    void onOutgoingInstantMessageFailureEvent(SipInstantMessage im, ImEvents.OutgoingInstantMessageFailureEvent event);
    void onIsComposingMessageEvent(SipInstantMessage im, ImEvents.IsComposingMessageEvent event);
    void onIsComposingMessageSuccessEvent(SipInstantMessage im, ImEvents.IsComposingMessageSuccessEvent event);
    void onIsComposingMessageFailureEvent(SipInstantMessage im, ImEvents.IsComposingMessageFailureEvent event);
}
