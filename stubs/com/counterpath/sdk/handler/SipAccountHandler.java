// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: SIP account registration callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.pb.Account.AccountEvents;

public interface SipAccountHandler {
    void onAccountStatusChanged(SipAccount account, AccountEvents.AccountStatusChangedEvent event);
}
