/*
 * XMPP-backed buddy that takes its names from an explicitly set name, then its vCard, and finally
 * its address. First and last names are parsed lazily. setDisplayName, setVCard and setPresence
 * clear mNamesCached, and the next getFirstName or getLastName runs parseNames, which stores the
 * result through the base setters. The subscription state records the roster subscription and
 * answers whether the user is subscribed.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.text.TextUtils;

import com.lanvino.common.controller.im.ChatParticipantKey;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.xmpp.XmppSubscriptionState;

public class XmppBuddy extends Buddy {
    private VCard mVCard;
    /**
     * False means the stored first and last names may be stale and must be re-parsed before they
     * are returned.
     */
    private boolean mNamesCached;
    private final XmppChatParticipantKey mKey;
    private XmppSubscriptionState mSubscriptionState;

    public XmppBuddy(XmppChatParticipantKey key) {
        mVCard = VCard.Companion.getEmpty();
        mKey = key;
    }

    /**
     * Order of choice: stored name, vCard formatted name, vCard given and family names joined by a
     * space, then the address without its domain; with given "Ada", family "Lovelace" and no
     * formatted name, the result is "Ada Lovelace".
     */
    @Override
    public String getDisplayName() {
        String displayName = super.getDisplayName();

        if (TextUtils.isEmpty(displayName)) {
            if (mVCard != null) {
                displayName = mVCard.getFormattedName();

                if (TextUtils.isEmpty(displayName)) {
                    if (!TextUtils.isEmpty(mVCard.getGivenName())) {
                        displayName = mVCard.getGivenName();
                    }

                    if (!TextUtils.isEmpty(mVCard.getFamilyName())) {
                        if (!TextUtils.isEmpty(displayName)) {
                            displayName += " ";
                        }

                        displayName += mVCard.getFamilyName();
                    }
                }
            }
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = ImpsUtils.removeDomainFromAddress(getImAddress());
        }

        return displayName;
    }

    /**
     * Splits at the first space, so "Mary Ann Smith" gives first "Mary" and last "Ann Smith"; a
     * name without spaces becomes the first name with an empty last name, and an empty name clears
     * both.
     */
    @Override
    public void setDisplayName(String displayName) {
        super.setDisplayName(displayName);
        String firstName = null;
        String lastName = null;
        if (TextUtils.isEmpty(displayName) == false) {
            if (displayName.contains(" ")) {
                firstName = displayName.substring(0, displayName.indexOf(" ")).trim();
                lastName = displayName.substring(displayName.indexOf(" ")).trim();
            } else {
                firstName = displayName;
            }
        }

        setFirstName(firstName);
        setLastName(lastName);

        // Cleared after the split so the next getter still reconciles the new names in parseNames.
        mNamesCached = false;
    }

    @Override
    public String getFirstName() {
        if (!mNamesCached) {
            parseNames();
        }
        return super.getFirstName();
    }

    @Override
    public String getLastName() {
        if (!mNamesCached) {
            parseNames();
        }
        return super.getLastName();
    }

    public void setVCard(VCard vCard) {
        this.mVCard = vCard;
        mNamesCached = false;
    }

    public VCard getVCard() {
        return mVCard;
    }

    @Override
    public void setPresence(BuddyPresence presence) {
        super.setPresence(presence);
        mNamesCached = false;
    }

    /**
     * Marks the names as parsed up front. Stored names are kept when any of the first name, last
     * name or raw display name is non-empty, and only when first and last are both empty is the
     * display name split at its first space.
     */
    private void parseNames() {
        mNamesCached = true;

        String firstName;
        String lastName;
        String formattedName;

        firstName = super.getFirstName();
        lastName = super.getLastName();
        // Reads the raw stored name through super, not the vCard-aware override above.
        formattedName = super.getDisplayName();

        if (firstName != null && !firstName.trim().equals("")) {
            firstName = firstName.trim();
        }
        if (lastName != null && !lastName.trim().equals("")) {
            lastName = lastName.trim();
        }
        if (formattedName != null && !formattedName.trim().equals("")) {
            formattedName = formattedName.trim();
        }

        // With nothing stored, the vCard given and family names are used; when those are empty
        // too, or there is no vCard, the address without its domain becomes the first name.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && TextUtils.isEmpty(formattedName)) {
            if (mVCard != null) {
                firstName = mVCard.getGivenName();
                lastName = mVCard.getFamilyName();
                if (firstName != null && !firstName.trim().equals("")) {
                    firstName = firstName.trim();
                }
                if (lastName != null && !lastName.trim().equals("")) {
                    lastName = lastName.trim();
                }
                if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                    firstName = ImpsUtils.removeDomainFromAddress(getImAddress());
                }

                setFirstName(firstName == null ? "" : firstName);
                setLastName(lastName == null ? "" : lastName);
            } else {
                setFirstName(ImpsUtils.removeDomainFromAddress(getImAddress()));
            }
        }
        else {
            if ((TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) && !TextUtils.isEmpty(formattedName)) {
                if (!formattedName.contains(" ")) {
                    firstName = formattedName;
                } else {
                    firstName = formattedName.substring(0, formattedName.indexOf(" ")).trim();
                    lastName = formattedName.substring(formattedName.indexOf(" ")).trim();
                }
            }
            setFirstName(firstName == null ? "" : firstName);
            setLastName(lastName == null ? "" : lastName);
        }
    }

    public XmppChatParticipantKey getKey() {
        return mKey;
    }

    /**
     * True for the InOut, Out and Out_InPending states; any other state, including an unset null
     * one, gives false.
     */
    public boolean userIsSubscribedToThisBuddy(){
        return mSubscriptionState == XmppSubscriptionState.InOut ||
                mSubscriptionState == XmppSubscriptionState.Out ||
                mSubscriptionState == XmppSubscriptionState.Out_InPending;
    }

    public void setSubscription(XmppSubscriptionState state) {
        mSubscriptionState = state;
    }

    public XmppSubscriptionState getSubscription() {
        return mSubscriptionState;
    }

    public ChatParticipantKey getChatParticipantKey() {
        return mKey;
    }
}
