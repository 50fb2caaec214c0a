/*
 * Turns the chosen SMS recipients into phone numbers ready to send to, applying the dial plan of
 * the first SMS account. Each chosen item is looked up as a contact, and free-typed numbers
 * without a contact become bare phone numbers. It also holds nonContactTypeList, which
 * SmsPickerScreen fills and drains as free-text chips are added and removed. That list is
 * therefore shared state between the two classes.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientChipsProvider;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientsDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SmsPickerPresenter extends AbstractAdvancedPickerPresenter<ContactDataItem> {

    private static final String TAG = SmsPickerPresenter.class.getSimpleName();
    private SmsRecipientChipsProvider mChipsDataProvider;

    // Collection that is used for storing non contact recipients.
    ArrayList<ContactDataItem> nonContactTypeList;

    public SmsPickerPresenter() {
        nonContactTypeList = new ArrayList<>();
    }

    private IAccounts getAccounts() { return BriaGraph.INSTANCE.getAccounts();}

    private ContactsDB getContactsDB() {
        return BriaGraph.INSTANCE.getContactsDB();
    }

    private Contact getContactById(String contactId) {
        return BriaGraph.INSTANCE.getContactById(contactId);
    }

    @Override
    protected IFilterableDataProvider<ContactDataItem> createDataProvider() {
        return new SmsRecipientsDataProvider(getContext(), getContactsDB());
    }

    @Override
    public IChipsViewDataProvider<ContactDataItem> getChipsDataProvider() {
        if (mChipsDataProvider == null) {
            mChipsDataProvider = new SmsRecipientChipsProvider(new SmsRecipientsDataProvider(getContext(), getContactsDB()));
        }
        return mChipsDataProvider;
    }

    @Override
    protected Object processDataInBackground(List<ContactDataItem> items) {
        // One number per item, in the same order as the items.
        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            ContactDataItem item = items.get(i);
            //get contact
            Contact contact = getContactById(item.getId());
            // No contact for the id means a free-typed number; the dial plan is applied to its
            // query data, and the result is wrapped in a new PHONE_NUMBER entry.
            if (contact == null) { //Non Contact phone number item
                String phoneNumber = applyDialPlan(item.getQueryData());
                phoneNumbers.add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -1, phoneNumber));
            } else { //Contact type item
                // Uses the contact's stored number whose text equals the query data exactly,
                // keeping its stored details. With no match, a new PHONE_NUMBER entry is built
                // from the query data.
                PhoneNumber number = getPhoneNumber(contact, item.getQueryData());
                if (number == null) { //number not found in the contact
                    number = new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -1, item.getQueryData());
                }
                //apply dial plan:
                String newNumber = applyDialPlan(number.getNumber());
                number.setNumber(newNumber);
                phoneNumbers.add(number);
            }
        }
        Bundle bundle = new Bundle();
        // Stored as a parcelable list of PhoneNumber objects under
        // SmsPickerScreen.SELECTED_NUMBERS.
        bundle.putParcelableArrayList(SmsPickerScreen.SELECTED_NUMBERS, phoneNumbers);
        return bundle;
    }

    private String applyDialPlan(String phoneNumber) {
        EnumSet<EAccountType> types = EnumSet.of(EAccountType.SmsApi);
        // Only accounts of type SmsApi with the IsSMS setting on qualify.
        List<Account> smsAccounts = getAccounts().getAccounts(a -> (types.contains(a.getType()) && a.getBool(EAccountSetting.IsSMS)));
        // With several matching accounts the first is used; with none, the number comes back
        // unchanged.
        if (smsAccounts.size() > 0) {
            phoneNumber = DialPlanHelper.applyDialPlan(phoneNumber, smsAccounts.get(0));
        }
        return phoneNumber;
    }

    private PhoneNumber getPhoneNumber(Contact contact, String number) {
        List<PhoneNumber> phoneNumbers = contact.getAllPhoneNumbers();
        for (PhoneNumber pNumber : phoneNumbers) {
            // number must not be null, since equals is called on it; the first exact text match
            // wins.
            if (number.equals(pNumber.getNumber())) {
                return pNumber;
            }
        }
        return null;
    }

}
