/*
 * Picker screen for SMS recipients, where each choice becomes a chip holding either a contact
 * entry or free-typed text. Free-text chips carry query data type -2 and are mirrored in the
 * presenter's nonContactTypeList through onChipAdded and onChipDeleted. onItemClick uses that list
 * and the chips to keep one chip per number, letting a contact entry replace a free-text chip for
 * the same number. Pressing the editor action on acceptable free text skips the chips and sends
 * that text straight to processing.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.SmsRecipientAdapter;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientsDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;
import com.seraphim.chips.Chip;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
public class SmsPickerScreen extends AbstractPickerScreen<SmsPickerPresenter, ContactDataItem> {

    public static final String SELECTED_NUMBERS = "selected_numbers";
    private static final String TAG = SmsPickerScreen.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChipsView.setHint(R.string.hintSearchSmsContacts);
        // Rebuilds chips from the free-text entries the presenter holds.
        loadChipsManually(getPresenter().nonContactTypeList);
    }

    @Override
    protected void onDataProcessed(Object data) {
        if (data != null && shouldPublishResult()) {
            Bundle bundle = (Bundle) data;
            // Copies the SELECTED_NUMBERS entry of the processed bundle into the screen's result
            // bundle before publishing.
            mBundle.putStringArrayList(SELECTED_NUMBERS, bundle.getStringArrayList(SELECTED_NUMBERS));
            publishResult(mBundle);
        }

        if (isInsideDialog()) {
            dismissScreenHolderDialog();
        }
    }

    @Override
    protected AbstractMultiSelectRecyclerAdapter<ContactDataItem, ?> createAdapter() {
        return new SmsRecipientAdapter(mRecyclerView, getPresenter().getDataProvider());
    }

    @Override
    public Class<? extends SmsPickerPresenter> getPresenterClass() {
        return SmsPickerPresenter.class;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (mAdapter.getDataProvider() != null) {
            int size = mAdapter.getItemCount();
            // An empty list, an out-of-range position or a null item is logged, and the click is
            // ignored instead of reading a bad index.
            if (size == 0) {
                Log.w(TAG, "The index is " + position + " but size is 0. Possibly the data invalidation issue.");
                return;
            }
            if (position < 0 || size <= position) {
                Log.w(TAG, "The index [" + position + "] is out of bounds [0.." + (size - 1) + "]. Possibly the data invalidation issue.");
                return;
            }

            ContactDataItem contactDataItem = mAdapter.getDataProvider().getItemAt(position);
            if (contactDataItem == null) {
                Log.w(TAG, "The item by pos [" + position + "] is null! Possibly the data invalidation issue.");
                return;
            }

            // -2 is the query data type of non contact items
            boolean isNonContactItem = contactDataItem.getQueryDataType().equals(String.valueOf(-2));

            //Search if we already have such number added:
            if (isNonContactItem) {
                // Checks every chip, contact or free text, so a free number already shown as any
                // chip is not added again.
                for (Chip<ContactDataItem> chip : mChipsView.getChips()) {
                    //this is Non Contact. So we should compare only QueryData.
                    if (chip.getEntry().getQueryData().equals(contactDataItem.getQueryData())) {
                        //If the number is the same, we just clear the edit text field:
                        mChipsView.setText("");
                        return;
                    }
                }
            }

            //Search if we already have such number in Non Contact collection:
            for (ContactDataItem item : getPresenter().nonContactTypeList) {
                if (item.getQueryData().equals(contactDataItem.getQueryData())) {
                    if (isNonContactItem) {
                        mChipsView.setText("");
                        return;
                    } else {
                        // A contact row whose number matches a free-text chip removes that chip by
                        // query data, and super then adds the contact, so the contact replaces the
                        // typed number. Example: a free chip "123" followed by a tap on a contact
                        // row with query data "123" leaves only the contact chip.
                        mChipsView.removeChipBy(item, (one, another) -> one.getQueryData().equals(another.getQueryData()));
                    }
                }
            }
        }
        // Also reached when the adapter has no data provider, skipping every check above.
        super.onItemClick(view, position);
    }

    @Override
    public void onChipAdded(Chip<ContactDataItem> chip) {
        super.onChipAdded(chip);
        // Only free-text entries (type -2) are mirrored into the presenter's list; onChipDeleted
        // removes them by the same test.
        if (chip.getEntry().getQueryDataType().equals(String.valueOf(-2))) {
            getPresenter().nonContactTypeList.add(chip.getEntry());
        }
    }

    @Override
    public void onChipDeleted(Chip<ContactDataItem> chip) {
        super.onChipDeleted(chip);
        if (chip.getEntry().getQueryDataType().equals(String.valueOf(-2))) {
            getPresenter().nonContactTypeList.remove(chip.getEntry());
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.tSelectContact);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Acceptable free text becomes a one-off item that uses the text as both first name and
        // query data. It is wrapped in a chip with a null first argument and processed at once,
        // without adding a chip to the view, and returning true consumes the action.
        if (SmsRecipientsDataProvider.freeTextOkAsRecipient(mChipsView.getText())) {
            ContactDataItem item = ContactDataItem.createBuilder()
                    .setFirstName(mChipsView.getText())
                    .setQueryData(mChipsView.getText()).build();

            List<Chip<ContactDataItem>> list = new ArrayList<>();
            list.add(new Chip(null, item));
            processData(list);
            return true;
        } else {
            return super.onEditorAction(v, actionId, event);
        }
    }

    @Override
    protected int getNoDataString() {
        return R.string.tContactsEmpty;
    }
}
