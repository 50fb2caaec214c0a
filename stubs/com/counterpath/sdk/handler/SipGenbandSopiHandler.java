// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: address book (SOPI) callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipGenbandSopiApi;
import com.counterpath.sdk.pb.Genbandsopi.GenbandSopiEvents;

public interface SipGenbandSopiHandler {
    int onPersonalAddressBookUpdated(SipGenbandSopiApi api, GenbandSopiEvents.PersonalAddressBookUpdated event);
    int onGetAuthorizedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetAuthorizedUsers event);
    int onGetBannedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetBannedUsers event);
    int onGetPoliteBlockedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetPoliteBlockedUsers event);
    int onPersonalAddressBookGroupsUpdated(SipGenbandSopiApi api, GenbandSopiEvents.PersonalAddressBookGroupsUpdated event);
    int onGlobalAddressBookSearchResult(SipGenbandSopiApi api, GenbandSopiEvents.GlobalAddressBookSearchResult event);
    int onError(SipGenbandSopiApi api, GenbandSopiEvents.onErrorEvent event);
}
