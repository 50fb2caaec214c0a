/*
 * Supplies the buddies shown in a picker: every buddy, or, once a seed participant is known, only
 * those who can join that participant's IM group conversation. The seed is the first
 * already-present participant key, or else the first selected buddy, and changing either reruns
 * the filter. provideFullDataSet chooses among the lone seed buddy, eligible XMPP buddies on the
 * seed's account, or all buddies limited by class, with availability applied and the result sorted
 * by the comparator. provideFilteredDataSet then narrows that set by name prefixes.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.buddy.BuddyAvailabilityKt;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyComparator;
import com.lanvino.common.controller.contacts.buddy.XmppBuddies;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.kotlin.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This provider implements how Buddies are retrieved and filtered from all other buddies.
 * Data provider provides buddies capable of joining an IM group conversation if selecting for an IM group conversation
 */
public class BuddyPickerProvider extends AbstractFilterableListDataProvider<Buddy> {
    private static String TAG = "BuddyPickerProvider";
    private final Buddies mBuddies;
    private final XmppBuddies mXmppBuddies;
    /**
     * Read when the full set is built, so a change made through setAvailabilityQuery takes effect
     * only on the next filterData or refilter.
     */
    private BuddyAvailability mAvailability = BuddyAvailability.All; // default
    /**
     * When present, the non-group list keeps only buddies whose runtime class equals this class
     * exactly, so subclasses do not match.
     */
    private Optional<Class<? extends Buddy>> mBuddyClass = Optional.missing();
    private final BuddyComparator mBuddyComparator;
    // Buddy keys of those currently part of the group chat (if one exists).
    private List<String> mAlreadyPresentParticipantKeys = new ArrayList<>();
    /**
     * Second source of the seed key, used only while no present participants are set.
     */
    private Buddy mFirstSelectedBuddy;

    public BuddyPickerProvider(Buddies buddies, XmppBuddies xmppBuddies, BuddyComparator buddyComparator) {
        mBuddies = buddies;
        mXmppBuddies = xmppBuddies;
        mBuddyComparator = buddyComparator;
    }

    /**
     * Sets the new filter data and then tells the displaying view to refilter
     *
     * @param newBuddyKeys - New selected buddy keys
     */
    public void setAlreadyPresentParticipantKeys(List<String> newBuddyKeys) {
        // Kept as given; its first entry becomes the seed key that switches on the group chat
        // flow.
        mAlreadyPresentParticipantKeys = newBuddyKeys;
        refilter();
    }

    @Override
    protected List<Buddy> provideFullDataSet() {
        final boolean groupChatFlow = getSeedParticipantKey() != null;

        // Checked before the group flow: a seed that cannot host group chat limits the set to that
        // one buddy.
        if (isGroupChatNotCapable()) {
            return soleBuddy(getSeedParticipantKey());
        } else if (groupChatFlow) {
            return groupChatBuddies(mAvailability);
        } else {
            return allBuddies(mAvailability);
        }
    }

    @Override
    protected List<Buddy> provideFilteredDataSet(List<Buddy> buddies, String displayNameQuery) {
        List<Buddy> result = new ArrayList<>();

        // A buddy is kept only when every query token is a prefix of some word in its first or
        // last name. For example, "jo sm" keeps John Smith because "jo" starts "john" and "sm"
        // starts "smith", while "jo x" drops him.
        for (Buddy buddy : buddies) {
            boolean matchNotFound = true;
            List<String> tokens = getNameTokens(buddy);

            for (String queryToken : getQueryTokens(displayNameQuery)) {
                if (!tokenFound(tokens, queryToken)) {
                    matchNotFound = false;
                    break;
                }
            }

            if (matchNotFound) {
                result.add(buddy);
            }
        }

        return result;
    }

    private List<Buddy> groupChatBuddies(BuddyAvailability availability) {
        debug("Getting group chat buddies");
        // Availability is applied before eligibility, then the list is sorted so its order follows
        // the comparator.
        List<XmppBuddy> buddies = ListUtils.filter(
            ListUtils.filter(
                mXmppBuddies.getAllBuddies(),
                b -> BuddyAvailabilityKt.accept(availability, b)
            ),
            b -> isEligibleForGroupChat(b)
        );

        Collections.sort(buddies, mBuddyComparator);

        // Identity map that turns the XmppBuddy list into a Buddy list.
        return ListUtils.map(buddies, b -> b);
    }

    private List<Buddy> allBuddies(BuddyAvailability availability) {
        // Works on a copy of the buddy list, filtering first by exact class when one is set, then
        // by availability.
        List<Buddy> buddies = ListUtils.filter(
            ListUtils.filter(
                ListUtils.copy(mBuddies.getAllBuddies()),
                b -> !mBuddyClass.getHasValue() || mBuddyClass.getValue() == b.getClass()
            ),
            b -> BuddyAvailabilityKt.accept(availability, b)
        );

        Collections.sort(buddies, mBuddyComparator);

        return buddies;
    }

    public void setAvailabilityQuery(BuddyAvailability availability) {
        mAvailability = availability;
    }

    public BuddyAvailability getAvailabilityQuery() {
        return mAvailability;
    }

    private List<Buddy> soleBuddy(String uniqueIdentifier) {
        debug("Returning sole buddy for: " + uniqueIdentifier);
        List<Buddy> singleton = new ArrayList<>(1);
        // An empty list, not null, is returned when no buddy has this key.
        Buddy buddy = mBuddies.getBuddyByNewKey(uniqueIdentifier);
        if (buddy != null) {
            singleton.add(buddy);
        }

        return singleton;
    }

    private boolean isEligibleForGroupChat(XmppBuddy buddy) {
        if (getSeedParticipantKey() == null) {
            // Without a seed there is no account to compare, so after the CrashInDebug report
            // every buddy passes.
            CrashInDebug.with(TAG, "Do not call isEligibleForGroupChat() without a valid FilteringCriteria!");
            return true;
        }

        String currentAccount = BuddyKeyUtils.getAccountFromNewBuddyKey(getSeedParticipantKey());
        String candidateAccount = BuddyKeyUtils.getAccountFromNewBuddyKey(BuddyKeyUtils.getNewBuddyKey(buddy));

        // TextUtils.equals treats two nulls as equal, so a buddy passes if it is on the seed's
        // account or if neither account resolves.
        if (!TextUtils.equals(currentAccount, candidateAccount)) {
            debug(buddy.getImAddress() + " does not match the account specified: " + currentAccount);
            return false;
        }

        // Buddies already in the conversation are excluded by exact unique-identifier match.
        for (String key : mAlreadyPresentParticipantKeys) {
            if (buddy.getUniqueIdentifier().equals(key)) {
                return false;
            }
        }

        return true;
    }

    private List<String> getNameTokens(Buddy buddy) {
        // Names are lowercased and split on runs of whitespace, so "Mary Ann" gives the tokens
        // "mary" and "ann".
        String[] words1 = buddy.getFirstName().toLowerCase().split("\\s+");
        String[] words2 = buddy.getLastName().toLowerCase().split("\\s+");
        List<String> tokens = new ArrayList<>();
        tokens.addAll(Arrays.asList(words1));
        tokens.addAll(Arrays.asList(words2));
        return tokens;
    }

    private List<String> getQueryTokens(String displayNameQuery) {
        String[] words = displayNameQuery.toLowerCase().split("\\s+");
        return new ArrayList<>(Arrays.asList(words));
    }

    private boolean tokenFound(List<String> tokens, String queryToken) {
        for (String token : tokens) {
            // Prefix match rather than whole-word match, so "sm" finds "smith".
            if (token.startsWith(queryToken)) {
                return true;
            }
        }

        return false;
    }

    private void debug(String s) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(BuddyPickerProvider.class.getSimpleName() + "-DEBUG", s);
        }
    }

    public boolean isGroupChatNotCapable() {
        // Returns false when there is no seed. A SIP seed always counts as incapable, and an XMPP
        // seed does when the chat API reports its key cannot host group chat.
        boolean invalidSIP = getSeedParticipantKey() != null &&
            BuddyKeyUtils.getAccountTypeFromBuddyKey(getSeedParticipantKey()) == EAccountType.Sip;
        boolean isValid = getSeedParticipantKey() != null &&
            BriaGraph.INSTANCE.getChatApi().isGroupChatCapable(getSeedParticipantKey());
        boolean invalidXMPP = getSeedParticipantKey() != null &&
            BuddyKeyUtils.getAccountTypeFromBuddyKey(getSeedParticipantKey()) == EAccountType.Xmpp &&
            !isValid;

        return (invalidSIP || invalidXMPP);
    }

    public void setFirstSelectedBuddy(Buddy buddy) {
        mFirstSelectedBuddy = buddy;

        // The rebuilt set lets the new seed switch the list into the group flow.
        refilter();
    }

    public void setBuddyClass(Optional<Class<? extends Buddy>> buddyClass) {
        // Like availability, this takes effect only on the next filterData or refilter.
        mBuddyClass = buddyClass;
    }

    private String getSeedParticipantKey() {
        // Present participants take priority over the first selected buddy as the seed.
        if (!mAlreadyPresentParticipantKeys.isEmpty()) {
            return mAlreadyPresentParticipantKeys.get(0);
        }

        if (mFirstSelectedBuddy != null) {
            return mFirstSelectedBuddy.getUniqueIdentifier();
        }

        return null;
    }
}
