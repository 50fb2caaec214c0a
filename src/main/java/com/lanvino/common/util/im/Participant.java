package com.lanvino.common.util.im;

import android.text.TextUtils;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;

/**
 * One party of a conversation, named by its buddy key ("TYPE|account|address", see BuddyKeyUtils):
 * the account type, the local account (user@domain) it is reached through and its remote address.
 * Two participants are equal when their keys are; toString() gives the key, so a participant can
 * be turned back into a ParticipantsSet of one.
 * Written in Java so that Kotlin callers may use both the getter and the property form.
 */
public class Participant {
    private final String mKey;

    public Participant(String key) {
        mKey = key == null ? "" : key;
    }

    public Participant(String remoteAddress, EAccountType type, String accountUserAtDomain) {
        this(BuddyKeyUtils.getNewBuddyKey(type, accountUserAtDomain, remoteAddress));
    }

    public String getKey() {
        return mKey;
    }

    /** Null when the key carries no known type prefix. */
    public EAccountType getType() {
        return BuddyKeyUtils.getAccountTypeFromBuddyKey(mKey);
    }

    /** The local account as user@domain; "" when the key has none. */
    public String getAccount() {
        return BuddyKeyUtils.getAccountFromNewBuddyKey(mKey);
    }

    /** The other party's address; "" when the key has none. */
    public String getRemoteAddress() {
        String address = BuddyKeyUtils.getImAdressFromNewBuddyKey(mKey);
        return address == null ? "" : address;
    }

    /** The user part of the remote address: the number to save for an SMS or SIP party. */
    public String getNumberForContact() {
        return getNickName(getRemoteAddress());
    }

    /** The buddy with this key, or null when the party is not in the buddy list. */
    public Buddy getBuddy() {
        return BriaGraph.INSTANCE.getBuddies().getBuddyByNewKey(mKey);
    }

    /** The buddy's display name, or else the user part of the remote address. */
    public String getName() {
        Buddy buddy = getBuddy();
        if (buddy != null && !TextUtils.isEmpty(buddy.getDisplayName())) {
            return buddy.getDisplayName();
        }
        return getNickName(getRemoteAddress());
    }

    /** True when the party is a buddy whose presence is known not to be online. */
    public boolean isOffline() {
        Buddy buddy = getBuddy();
        return buddy != null && !buddy.isOnline();
    }

    /** The part of an address before "@" (and after a "sip:" scheme); the address itself without "@". */
    public static String getNickName(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        String name = address;
        int colon = name.indexOf(':');
        if (colon >= 0 && name.indexOf('@') > colon) {
            name = name.substring(colon + 1);
        }
        int at = name.indexOf('@');
        return at >= 0 ? name.substring(0, at) : name;
    }

    /** True when the remote address is the local account's own: the user in a group of their own. */
    boolean isSelf() {
        return !getAccount().isEmpty() && getAccount().equalsIgnoreCase(getRemoteAddress());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Participant && ((Participant) o).mKey.equals(mKey);
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    @Override
    public String toString() {
        return mKey;
    }
}
