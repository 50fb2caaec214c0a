/*
 * Builds and parses buddy keys of the form PREFIX|account|address, where PREFIX names the account
 * type, account is the owning account's user@domain without port, and address is the buddy's IM
 * address. Sets of keys are packed into one string joined by '$' and unpacked again. Building a
 * key from a Buddy looks up its account through BriaGraph, while the parsers only split the
 * string. No field may itself contain '|', and no key may contain '$', or the split positions
 * shift.
 */
package com.lanvino.common.controller.im;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Optional;
import com.lanvino.common.xmpp.BareJid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuddyKeyUtils {
    private final static String TAG = "BuddyKeyUtils";

    /**
     * Account field used when no account is found for a buddy, so the key still has three fields.
     */
    public final static String NO_ACCOUNT = "NO_ACCOUNT_ID";
    public final static String BIG_SEPARATOR= "$";
    /**
     * String.split takes a regex, and '$' and '|' are regex metacharacters, so the escaped forms
     * are used for parsing while the plain forms are used for building.
     */
    public final static String REGEX_BIG_SEPARATOR= "\\$";
    public final static String SMALL_SEPARATOR= "|";
    public final static String REGEX_SMALL_SEPARATOR= "\\|";
    public final static String SIP_PREFIX = "SIP";
    public final static String XMPP_PREFIX = "XMPP";
    public final static String SMSAPI_PREFIX = "SmsApi";

    public static String getStringFromBuddyKeys(Set<String> buddyKeys){
        // Sorting makes the output independent of the set's iteration order, so equal sets always
        // give equal strings; an empty set gives an empty string.
        List<String> list = new ArrayList<>(buddyKeys);
        Collections.sort(list);
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < list.size(); i++){
            result.append(list.get(i));
            if( i < buddyKeys.size() - 1)
                result.append(BIG_SEPARATOR);
        }
        return result.toString();
    }

    public static Set<String> getBuddyKeysFromString(String buddysString){
        // Duplicates collapse in the set, and split drops trailing empty pieces; an empty input
        // yields a set holding one empty string rather than an empty set.
        List<String> listBuddys = Arrays.asList(buddysString.split(REGEX_BIG_SEPARATOR));
        return new HashSet<>(listBuddys);
    }

    public static String getNewBuddyKey(Buddy buddy) {
        String prefix = "";
        String accountIm = NO_ACCOUNT;

        if (buddy instanceof SipBuddy) {
            SipBuddy sipBuddy = (SipBuddy) buddy;
            // SIP buddies carry only a server, so the account registered for that server is used;
            // XMPP buddies name their account directly.
            Optional<Account> account = BriaGraph.INSTANCE.getSipBuddyAccounts().findRegisteredAccountForServer(sipBuddy.getKey().getServer());
            if(account.getHasValue()){
                accountIm = ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(account.getValue()));
            }
            prefix = SIP_PREFIX;
        } else if (buddy instanceof XmppBuddy) {
            XmppBuddy xmppBuddy = (XmppBuddy) buddy;
            Account account = BriaGraph.INSTANCE.getAccounts().getAccount(xmppBuddy.getKey().getAccountIdentifier());
            if(account != null){
                accountIm = ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(account));
            }
            prefix = XMPP_PREFIX;
        }else{
            // An unknown buddy type still yields a key, with an empty prefix and NO_ACCOUNT_ID,
            // e.g. '|NO_ACCOUNT_ID|' followed by the address.
            CrashInDebug.with(TAG, "Unknown buddy: " + buddy);

        }
        // The address is appended exactly as getImAddress returns it; unlike the other overload,
        // no port is removed here.
        return prefix + SMALL_SEPARATOR + accountIm + SMALL_SEPARATOR + buddy.getImAddress();
    }

    public static String getNewBuddyKey(EAccountType eAccountType, String accountIm, String imAddress) {
        String prefix = "";

        // Any other account type leaves the prefix empty, so the key starts with '|'.
        switch (eAccountType){
            case Sip:
                prefix = SIP_PREFIX;
                break;
            case Xmpp:
                prefix = XMPP_PREFIX;
                break;
            case SmsApi:
                prefix = SMSAPI_PREFIX;
                break;
        }

        return prefix + SMALL_SEPARATOR + accountIm + SMALL_SEPARATOR + ImpsUtils.removePortFromDomain(imAddress);
    }

    public static String getAccountFromNewBuddyKey(String buddyKey){
        // 'XMPP|a@x|b@y' splits into three parts and returns 'a@x'; a string without '|' returns
        // ''.
        String[] values = buddyKey.split(REGEX_SMALL_SEPARATOR);
        if(values.length > 1){
            return values[1];
        }else{
            return "";
        }
    }

    public static String getImAdressFromNewBuddyKey(String buddyKey){
        String[] values = buddyKey.split(REGEX_SMALL_SEPARATOR);
        // Because split drops trailing empty parts, 'SIP|a@x|' has only two parts and returns
        // null.
        if(values.length >= 3){
            return values[2];
        }else{
            return null;
        }
    }

    public static EAccountType getAccountTypeFromBuddyKey(String buddyKey){
        String[] values = buddyKey.split(REGEX_SMALL_SEPARATOR);
        // A key without '|', or one whose first field matches no known prefix, yields null.
        if(values.length > 1) {
            switch (values[0]) {
                case BuddyKeyUtils.SIP_PREFIX:
                    return EAccountType.Sip;
                case BuddyKeyUtils.XMPP_PREFIX:
                    return EAccountType.Xmpp;
                case BuddyKeyUtils.SMSAPI_PREFIX:
                    return EAccountType.SmsApi;
            }
        }
        return null;
    }

    public static XmppChatParticipantKey getXmppChatParticipantKeyFromBuddyKey(String buddyKey) {
        if (TextUtils.isEmpty(buddyKey)) {
            return null;
        }

        // The address is null for keys with fewer than three parts; when BareJid.Companion.from
        // gives null, the whole lookup returns null.
        String xmppInfo = getImAdressFromNewBuddyKey(buddyKey);
        BareJid bareJid = BareJid.Companion.from(xmppInfo);
        if (bareJid == null) {
            return null;
        }

        String xmppAccountInfo = getAccountFromNewBuddyKey(buddyKey);
        // The account is found by matching the key's user@domain among XMPP accounts; when none
        // matches, the participant key carries the literal id 'unknown'.
        Account account = BriaGraph.INSTANCE.getAccounts().getAccount(AccountsFilter.USER_AT_DOMAIN(xmppAccountInfo, EAccountType.Xmpp));
        String accountId = "unknown";
        if (account != null) {
            accountId = account.getIdentifier();
        }

        return new XmppChatParticipantKey(accountId, bareJid);
    }
}
