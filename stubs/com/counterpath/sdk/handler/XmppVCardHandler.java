// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP vCard callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppVCard;
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents;

public interface XmppVCardHandler {
    void onVCardFetched(XmppVCard vcard, XmppVCardEvents.VCardFetchedEvent event);
    void onVCardOperationResult(XmppVCard vcard, XmppVCardEvents.VCardOperationResultEvent event);
    void onError(XmppVCard vcard, XmppVCardEvents.ErrorEvent event);
}
