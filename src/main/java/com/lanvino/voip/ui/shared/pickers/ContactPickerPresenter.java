/*
 * Supplies contact data to a generic multi-select picker and turns the picked contacts into a list
 * of their ids. The list and the chips view each get their own ContactDataProvider over the shared
 * contacts database. The id list is what ContactPickerScreen publishes.
 */
package com.lanvino.voip.ui.shared.pickers;

import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.dataprovider.ContactDataChipsProvider;
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerPresenter extends AbstractAdvancedPickerPresenter<ContactDataItem> {

    private ContactDataChipsProvider mChipsDataProvider;

    private ContactsDB getContactsDB() {
        return BriaGraph.INSTANCE.getContactsDB();
    }

    @Override
    protected IFilterableDataProvider<ContactDataItem> createDataProvider() {
        return new ContactDataProvider(getContext(), getContactsDB());
    }

    @Override
    public IChipsViewDataProvider<ContactDataItem> getChipsDataProvider() {
        // Built lazily on first request and reused afterwards; it wraps a separate
        // ContactDataProvider from the one the list uses.
        if (mChipsDataProvider == null) {
            mChipsDataProvider = new ContactDataChipsProvider(new ContactDataProvider(getContext(), getContactsDB()));
        }
        return mChipsDataProvider;
    }

    @Override
    protected Object processDataInBackground(List<ContactDataItem> items) {
        // Ids keep the order of the picked items, and an empty selection gives an empty list. An
        // ArrayList is needed because the screen casts the result to ArrayList<String>.
        ArrayList<String> contactIds = new ArrayList<>();
        for (ContactDataItem item : items) {
            contactIds.add(item.getId());
        }
        return contactIds;
    }

}
