package com.lanvino.common.controller.contacts.buddy;

import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.util.IObservable;

import java.util.Collection;
import java.util.List;

import io.reactivex.Flowable;

/**
 * The XMPP buddies (roster entries) of all XMPP accounts, with their presence and vCards.
 * Written in Java so that Kotlin callers may use both the getter and the property form.
 */
public interface XmppBuddies {

    interface IObserver {
        void onBuddyListUpdated();

        void onBuddyPresenceChanged(XmppBuddy buddy);

        void onBuddyRemoved(XmppBuddy buddy);
    }

    IObservable<IObserver> getObservable();

    /** Every buddy of every XMPP account; a snapshot. */
    Collection<XmppBuddy> getAllBuddies();

    /** The user's own entries (one per XMPP account), with the vCard the user published. */
    Collection<XmppBuddy> getSelfInfos();

    /** Null when the account has no such buddy. */
    XmppBuddy getBuddy(XmppChatParticipantKey key);

    /** The first buddy whose display name is the given one, or null. */
    XmppBuddy getXmppBuddyByDisplayName(String displayName);

    /** The list at subscription, then again after each change to the list or a presence. */
    Flowable<Collection<XmppBuddy>> getBuddiesFlowable();

    /** Emits (the buddy) on every presence change. */
    Flowable<Object> getBuddyPresenceChangedFlowable();

    /** Removes the buddy from its account's roster on the server. */
    void removeBuddy(XmppBuddy buddy);

    /** Adds the contact to the account's roster on the server and asks to see its presence; false when the account is not connected. */
    boolean addBuddy(XmppChatParticipantKey key, String displayName);

    /** Renames the buddy in its account's roster on the server. */
    void editBuddyName(XmppBuddy buddy, String displayName);

    /** Asks the server for the buddy's vCard; the buddy is updated when it arrives. */
    void fetchVCard(XmppChatParticipantKey key);

    /** Asks the buddy again for permission to see its presence; false when its account is not connected. */
    boolean requestPresenceAuthorization(XmppBuddy buddy);

    /** Requests to see an account's presence, not answered yet, of every XMPP account; a snapshot. */
    List<BuddyRequest> getSubscriptionRequests();

    /** Emits (the account identifier) each time a request arrives or is answered. */
    Flowable<String> getSubscriptionRequestsChanged();

    /** Lets the requester see the account's presence and adds it to the roster; false when its account is not connected. */
    boolean acceptSubscriptionRequest(BuddyRequest request);

    /** Drops the request; the requester does not get to see the account's presence. */
    void declineSubscriptionRequest(BuddyRequest request);
}
