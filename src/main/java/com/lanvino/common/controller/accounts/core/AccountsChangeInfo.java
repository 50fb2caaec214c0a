/*
 * Gathers one batch of account-list changes: the package-private add and set methods fill it, and
 * the public methods let observers read it. Added and removed accounts are kept in call order,
 * duplicates included. Each updated account appears once, with every settings set passed for it
 * merged into one EnumSet. The getters return unmodifiable views over the live lists, so they also
 * show anything added after the call.
 */
package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One change of the account list, handed to every IAccountsChangeObserver. */
public class AccountsChangeInfo {
    private final List<Account> mAddedAccounts = new ArrayList<>();
    private final List<Account> mRemovedAccounts = new ArrayList<>();
    private final List<Account> mUpdatedAccounts = new ArrayList<>();
    /**
     * Keys are compared with ==, so two distinct Account objects that are equal still get separate
     * entries.
     */
    private final Map<Account, Set<EAccountSetting>> mChangedSettings = new IdentityHashMap<>();
    private boolean mPrimaryAccountChanged;

    void addAdded(Account account) {
        mAddedAccounts.add(account);
    }

    void addRemoved(Account account) {
        mRemovedAccounts.add(account);
    }

    void addUpdated(Account account, Set<EAccountSetting> changedSettings) {
        // The map entry, not the list, tells whether the account is already recorded. For example,
        // addUpdated(a, {X}) then addUpdated(a, {Y}) lists a once, with {X, Y}.
        Set<EAccountSetting> known = mChangedSettings.get(account);
        if (known == null) {
            mUpdatedAccounts.add(account);
            known = EnumSet.noneOf(EAccountSetting.class);
            mChangedSettings.put(account, known);
        }
        known.addAll(changedSettings);
    }

    void setPrimaryAccountChanged() {
        mPrimaryAccountChanged = true;
    }

    public List<Account> getAddedAccounts() {
        return Collections.unmodifiableList(mAddedAccounts);
    }

    public List<Account> getRemovedAccounts() {
        return Collections.unmodifiableList(mRemovedAccounts);
    }

    public List<Account> getUpdatedAccounts() {
        return Collections.unmodifiableList(mUpdatedAccounts);
    }

    /** The settings changed on an updated account; empty for an account that was not updated. */
    public Set<EAccountSetting> getChangedSettings(Account account) {
        Set<EAccountSetting> changed = mChangedSettings.get(account);
        return changed == null ? Collections.<EAccountSetting>emptySet() : Collections.unmodifiableSet(changed);
    }

    public boolean hasAddedAccounts() {
        return !mAddedAccounts.isEmpty();
    }

    public boolean hasRemovedAccounts() {
        return !mRemovedAccounts.isEmpty();
    }

    public boolean hasUpdatedAccounts() {
        return !mUpdatedAccounts.isEmpty();
    }

    public boolean isPrimaryAccountChanged() {
        return mPrimaryAccountChanged;
    }

    /**
     * A batch whose only change is the primary account still counts as not empty.
     */
    public boolean isEmpty() {
        return mAddedAccounts.isEmpty() && mRemovedAccounts.isEmpty() && mUpdatedAccounts.isEmpty()
                && !mPrimaryAccountChanged;
    }

    @Override
    public String toString() {
        // Updated accounts are printed as the whole map, each with its settings, rather than as a
        // count.
        return "AccountsChangeInfo{added=" + mAddedAccounts.size() + ", removed=" + mRemovedAccounts.size()
                + ", updated=" + mChangedSettings + ", primaryChanged=" + mPrimaryAccountChanged + "}";
    }
}
