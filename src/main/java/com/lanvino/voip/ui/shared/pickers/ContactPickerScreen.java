/*
 * Shows contacts in a multi-select list and publishes the chosen contact ids under
 * SELECTED_CONTACT_IDS once the presenter has processed the selection.
 */
package com.lanvino.voip.ui.shared.pickers;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;

import java.util.ArrayList;

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
public class ContactPickerScreen extends AbstractPickerScreen<ContactPickerPresenter, ContactDataItem> {

    public static final String SELECTED_CONTACT_IDS = "contacts_ids";

    @Override
    protected void onDataProcessed(Object o) {
        // A null result, or a screen that should not publish, leaves the bundle untouched; the
        // dialog is still closed below.
        if (o != null && shouldPublishResult()) {
            // The cast holds because ContactPickerPresenter builds an ArrayList of id strings.
            ArrayList<String> ids = (ArrayList<String>) o;
            mBundle.putStringArrayList(SELECTED_CONTACT_IDS, ids);
            publishResult(mBundle);
        }

        if (isInsideDialog()) {
            dismissScreenHolderDialog();
        }
    }

    @Override
    protected AbstractMultiSelectRecyclerAdapter<ContactDataItem, ?> createAdapter() {
        // The adapter reads from the presenter's own data provider, so the list and its filtering
        // share one source.
        return new ContactSearchListAdapter(mRecyclerView, getPresenter().getDataProvider());
    }

    @Override
    public Class<? extends ContactPickerPresenter> getPresenterClass() {
        return ContactPickerPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tSelectContact);
    }

    @Override
    protected int getNoDataString() {
        return R.string.tContactsEmpty;
    }

}
