/*
 * Backs the friend picker by supplying filterable friend data and chips data, and turns the chosen
 * friends into key strings. It also lets the screen switch between all friends and only online
 * ones. The list provider is cached so the availability filters act on the instance the list
 * shows.
 */
package com.lanvino.voip.ui.shared.pickers;

import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.uireusable.dataprovider.FriendPickerChipsProvider;
import com.lanvino.common.uireusable.dataprovider.FriendPickerProvider;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.List;

public class FriendPickerPresenter extends AbstractAdvancedPickerPresenter<GenbandFriendDataObject> {

    private FriendPickerProvider mDataProvider;
    private FriendPickerChipsProvider mFriendPickerChipsProvider;

    @Override
    protected IFilterableDataProvider createDataProvider() {
        // Cached so showAllFriends and showOnlineFriends change the same provider the list uses.
        if (mDataProvider == null) {
            mDataProvider = new FriendPickerProvider();
        }
        return mDataProvider;
    }

    @Override
    public IChipsViewDataProvider<GenbandFriendDataObject> getChipsDataProvider() {
        if (mFriendPickerChipsProvider == null) {
            mFriendPickerChipsProvider = new FriendPickerChipsProvider();
        }
        return mFriendPickerChipsProvider;
    }

    @Override
    protected Object processDataInBackground(List<GenbandFriendDataObject> items) {
        // Built as an ArrayList because FriendPickerScreen casts the result to ArrayList<String>;
        // keys keep the order of the selection.
        List<String> friendSelectedKeys = new ArrayList<>();
        for (GenbandFriendDataObject friend : items) {
            friendSelectedKeys.add(FriendUtils.getFriendKey(friend));
        }
        return friendSelectedKeys;
    }

    void showAllFriends() {
        // Before createDataProvider has run there is nothing to filter, so the call does nothing;
        // the same holds in showOnlineFriends.
        if (mDataProvider != null) {
            mDataProvider.setAvailabilityQuery(BuddyAvailability.All);
            // Re-runs the filter so the list reflects the new availability query.
            mDataProvider.refilter();
        }
    }

    void showOnlineFriends() {
        if (mDataProvider != null) {
            mDataProvider.setAvailabilityQuery(BuddyAvailability.Online);
            mDataProvider.refilter();
        }
    }
}
