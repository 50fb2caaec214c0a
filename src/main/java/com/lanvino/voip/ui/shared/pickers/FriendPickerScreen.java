/*
 * Lets the user pick one friend, then publishes that friend's key plus a conversation type derived
 * from the key. A spinner above the list switches the presenter between showing all friends and
 * only online ones. After the presenter turns the choice into keys, onDataProcessed fills the
 * result bundle. It then closes the dialog when the screen is hosted in one.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.customelements.internal.SpinnerUtils;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.GbFriendsListAdapter;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;

import java.util.ArrayList;

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
public class FriendPickerScreen extends AbstractPickerScreen<FriendPickerPresenter, GenbandFriendDataObject> {
    /**
     * Spinner positions; they must match the order of the two labels passed to populateSpinner in
     * onCreate, which is all first, then online.
     */
    private static final int SPINNER_ALL_BUDDIES = 0;
    private static final int SPINNER_ONLINE_BUDDIES = 1;
    /**
     * Returned as the maximum number of selections, which caps the picker at one friend.
     */
    private static int MAX_FRIEND_SELECTIONS = 1;

    @Override
    public Class<? extends FriendPickerPresenter> getPresenterClass() {
        return FriendPickerPresenter.class;
    }

    @Override
    protected void onDataProcessed(Object data) {
        if (data != null && shouldPublishResult()) {
            ArrayList<String> friendKeys = (ArrayList<String>) data;
            mBundle.putStringArrayList("BUDDY_IDS", friendKeys);
            // With one key, toString gives "[key]", and the substring drops the first and last
            // characters, leaving "key".
            String friendKey = friendKeys.toString().substring(1, friendKeys.toString().length() - 1); //get string, remove the brackets in the beginning and end
            // The conversation type is worked out from the key string itself rather than from the
            // friend object.
            mBundle.putInt("CONVERSATION_TYPE", FriendUtils.getImTypeFromNewFriendKey(friendKey));
            publishResult(mBundle);
        }

        if (isInsideDialog()) {
            dismissScreenHolderDialog();
        }
    }

    @Override
    protected int getMaximumNumberOfSelections(Bundle bundle) {
        return MAX_FRIEND_SELECTIONS;
    }

    @Override
    protected AbstractMultiSelectRecyclerAdapter createAdapter() {
        return new GbFriendsListAdapter(getPresenter().getDataProvider(), R.layout.buddy_list_item_new);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpinnerUtils.populateSpinner(mSpinner, getString(R.string.tDisplayAllBuddies), getString(R.string.tDisplayOnlyOnlineBuddies));
        SpinnerUtils.setSpinnerListener(mSpinner, new SpinnerUtils.OnItemSelectedAdapter() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any position other than these two leaves the current filter unchanged.
                if (i == SPINNER_ALL_BUDDIES) { // view all friends - no filter
                    getPresenter().showAllFriends();
                } else if (i == SPINNER_ONLINE_BUDDIES) { // view only those friends that are online
                    getPresenter().showOnlineFriends();
                }
            }
        });
        mSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public String getTitle() {
        return getString(R.string.tChooseBuddyRecipient);
    }

    @Override
    protected int getNoDataString() {
        return R.string.tFriendsEmpty;
    }
}
