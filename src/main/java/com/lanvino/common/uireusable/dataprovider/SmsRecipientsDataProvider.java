/*
 * Builds the cursor of SMS recipient rows for a filterable list. It merges phone-number rows from
 * a contacts query with softphone rows from ContactsDB and, when filtering, adds a leading
 * free-text "send to" row. Both provide methods keep a map from contact id to a handled flag:
 * addSoftphones inserts a contact's softphone rows just ahead of its first phone row and sets the
 * flag, then processContactsWithSoftphoneOnly appends rows for contacts still flagged false that
 * have softphones. Rows are read back into ContactDataItem objects by constructDataObject. Query
 * failures go to CrashInDebug, and the rows built so far are still returned.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.ContactDataItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsRecipientsDataProvider extends AbstractFilterableCursorDataProvider<ContactDataItem> {
    private static final String TAG = "SmsRecipientsDataProvider";
    /**
     * Stored in the phone-type column of softphone rows; MatrixCursor.getString returns the
     * value's toString, so constructDataObject reads it back as "-1".
     */
    public static final int SOFTPHONE_TYPE = -1;
    /**
     * Phone-type value of the free-text row written by addSendToRow.
     */
    public static final int NON_CONTACT_TYPE = -2;
    /**
     * Read once from resources in the constructor and prefixed to the typed text in the free-text
     * row.
     */
    private final String mSendToLabel;
    private ContactsDB mContactsDB;
    /**
     * Starts at 0 and is decremented on every addSendToRow call, so free-text row ids run "-1",
     * "-2", and so on, and differ between calls on this instance.
     */
    private int mNonContactId = 0;

    /**
     * Reads the cursor's current row without moving it, so the caller must position the cursor
     * first. The number column becomes the query data and the type column the query data type.
     */
    public static ContactDataItem constructDataObject(Cursor iCursor) {
        return ContactDataItem.createBuilder()
                .setId(iCursor.getString(ContactQueries.Sms.Companion.getID_COL()))
                .setFirstName(iCursor.getString(ContactQueries.Sms.Companion.getDISPLAY_NAME_COL()))
                .setQueryData(iCursor.getString(ContactQueries.Sms.Companion.getPHONE_NUMBER_COL()))
                .setQueryDataType(iCursor.getString(ContactQueries.Sms.Companion.getPHONE_TYPE_COL()))
                .setImageUri(iCursor.getString(ContactQueries.Sms.Companion.getPHOTO_URI_COL()))
                .build();
    }

    @Override
    protected ContactDataItem constructDataObject(Cursor iCursor, int iPosition) {
        // The result of moveToPosition is ignored, so iPosition must lie in 0..getCount()-1 or the
        // column reads throw.
        iCursor.moveToPosition(iPosition);
        return constructDataObject(iCursor);
    }

    public SmsRecipientsDataProvider(Context iContext, ContactsDB iContactsDB) {
        super(iContext);
        mContactsDB = iContactsDB;
        mSendToLabel = iContext.getString(R.string.tSendTo);
    }   

    @Override
    protected Cursor provideFullDataSet(ContentResolver iCR) {
        long rStartTime = System.currentTimeMillis();

        long rStartTimeForStep = System.currentTimeMillis();
        // Empty fallback, returned when the phone query yields no rows or throws before it is
        // replaced below.
        MatrixCursor oResultCursor = new MatrixCursor(ContactQueries.Sms.Companion.getPROJECTION());
        // Every contact id returned here starts as unhandled (false) until its softphone rows are
        // written.
        Map<String, List<String>> idSoftphonePair = mContactsDB.getIdSoftphonePairForQuery("");
        // contactIds mapped to whether their softphone rows were already added
        Map<String, Boolean> handledRelatedContacts = new HashMap<>();
        for (Map.Entry<String, List<String>> item : idSoftphonePair.entrySet()) {
            handledRelatedContacts.put(item.getKey(), false);
        }
        Log.d(TAG, "provideFullDataSet: softphones query time: " + (System.currentTimeMillis() - rStartTimeForStep));

        rStartTimeForStep = System.currentTimeMillis();
        try (Cursor cursor1 = iCR.query(ContactQueries.Sms.Companion.getURI(),
                            ContactQueries.Sms.Companion.getPROJECTION(),
                        null,
                        null,
                        ContactDataProvider.getSortOrderQuery())) {
            Log.d(TAG, "provideFullDataSet: cursor1 query time: " + (System.currentTimeMillis() - rStartTimeForStep));
            rStartTimeForStep = System.currentTimeMillis();
            if (cursor1 != null && cursor1.moveToFirst()) {
                // Sized from the query's row count and replaces the empty fallback.
                MatrixCursor matrixCursor = new MatrixCursor(ContactQueries.Sms.Companion.getPROJECTION(), cursor1.getCount());
                oResultCursor = matrixCursor;
                do {
                    String contactId = cursor1.getString(ContactQueries.Sms.Companion.getID_COL());
                    List<String> relatedSoftphones = idSoftphonePair.get(contactId);
                    // adding Related Softphones
                    addSoftphones(matrixCursor, cursor1, handledRelatedContacts, contactId, relatedSoftphones);
                    matrixCursor.newRow()
                            .add(cursor1.getString(ContactQueries.Sms.Companion.getID_COL()))
                            .add(cursor1.getString(ContactQueries.Sms.Companion.getDISPLAY_NAME_COL()))
                            .add(cursor1.getString(ContactQueries.Sms.Companion.getPHOTO_URI_COL()))
                            .add(cursor1.getString(ContactQueries.Sms.Companion.getPHONE_TYPE_COL()))
                            .add(cursor1.getString(ContactQueries.Sms.Companion.getPHONE_NUMBER_COL()));
                } while (cursor1.moveToNext());
            }
            Log.d(TAG, "provideFullDataSet: cursor1 process time: " + (System.currentTimeMillis() - rStartTimeForStep));
            rStartTimeForStep = System.currentTimeMillis();
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }

        // Data holds one row per data item, so a contact id can repeat; the map keeps a single
        // entry. Contacts with a non-empty name and no phone number are marked false, and they get
        // rows later only if idSoftphonePair lists softphones for them.
        try (Cursor cursor2 = iCR.query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[] { "contact_id" },
                        String.format("%s <> '' AND %s = 0",
                            "display_name",
                            "has_phone_number"),
                        null,
                        ContactDataProvider.getSortOrderQuery())) {
            Log.d(TAG, "provideFullDataSet: cursor2 query time: " + (System.currentTimeMillis() - rStartTimeForStep));
            rStartTimeForStep = System.currentTimeMillis();
            if (cursor2 != null && cursor2.moveToFirst()) {
                do {
                    handledRelatedContacts.put(cursor2.getString(0), false);
                } while (cursor2.moveToNext());
            }
            Log.d(TAG, "provideFullDataSet: cursor2 process time: " + (System.currentTimeMillis() - rStartTimeForStep));
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }
        // Runs after both queries so it sees every flag. Softphones of contacts that cursor1 never
        // reached are appended after all phone rows.
        processContactsWithSoftphoneOnly(handledRelatedContacts, idSoftphonePair, oResultCursor);
        Log.d(TAG, "provideFullDataSet: total time: " + (System.currentTimeMillis() - rStartTime));
        return oResultCursor;
    }

    /**
     * Adds a softphone row for every contact that has softphones but no rows added yet
     */
    private void processContactsWithSoftphoneOnly(Map<String, Boolean> iHandledRelatedContacts,
                                                  Map<String, List<String>> iSoftphones,
                                                  MatrixCursor oResultCursor) {
        long rStartTimeStep = System.currentTimeMillis();
        for (Map.Entry<String, Boolean> contactId : iHandledRelatedContacts.entrySet()) {
            // if contactId was not included in any previous step AND
            // it has softphones THEN this contactId is linked only through SoftPhone
            if (!contactId.getValue() && iSoftphones.get(contactId.getKey()) != null) {
                try (Cursor ccCursor = ContactDataProvider.getContactRow(contactId.getKey(), mContentResolver)) {
                    // A contact with no row from getContactRow is skipped; the try-with-resources
                    // still closes the cursor.
                    if (ccCursor == null || !ccCursor.moveToFirst())
                        continue;
                    String id = ccCursor.getString(0);
                    String name = ccCursor.getString(1);
                    // Every softphone of the contact becomes a row.
                    for (String scData : iSoftphones.get(contactId.getKey())) {
                        // Each row holds the map key, then the contact row's first two columns,
                        // the softphone type and the softphone value.
                        oResultCursor.newRow()
                                .add(contactId.getKey())
                                .add(id)
                                .add(name)
                                .add(SOFTPHONE_TYPE)
                                .add(scData);
                    }
                } catch (Exception e) {
                    CrashInDebug.with(TAG, e);
                }
            }
        }
        Log.d(TAG, "processContactsWithSoftphoneOnly: total time: " + (System.currentTimeMillis() - rStartTimeStep));
    }

    /**
     * If the related contact has softphones that were not added yet, add them to cursor and mark cid as handled
     *
     * @param matrixCursor             cursor the rows are added to
     * @param cursor1                  result query cursor
     * @param handledRelatedContactsSet map used to keep track of handled contactIds
     * @param contactId                Id of Related contact
     * @param relatedSoftphones        List of related Softphones
     */
    private void addSoftphones(MatrixCursor matrixCursor,
                               Cursor cursor1,
                               Map<String, Boolean> handledRelatedContactsSet,
                               String contactId,
                               List<String> relatedSoftphones) {
        // Adds nothing when the list is null, the id is not a key, or its rows were already
        // written. The key check must come first, because get returns null for an absent key and
        // unboxing it would throw.
        if (relatedSoftphones != null &&
                handledRelatedContactsSet.containsKey(contactId) &&
                !handledRelatedContactsSet.get(contactId)) {
            // Set before the rows are added, so a second call for the same contact, as in
            // provideFilteredDataSet, does nothing.
            handledRelatedContactsSet.put(contactId, true);
            for (int i = 0, size = relatedSoftphones.size(); i < size; i++) {
                // Name and photo come from the current cursor1 row, so each softphone row carries
                // the same name and photo as that contact's phone row.
                matrixCursor.newRow()
                        .add(contactId)
                        .add(cursor1.getString(ContactQueries.Sms.Companion.getDISPLAY_NAME_COL()))
                        .add(cursor1.getString(ContactQueries.Sms.Companion.getPHOTO_URI_COL()))
                        .add(SOFTPHONE_TYPE)
                        .add(relatedSoftphones.get(i));
            }
        }
    }

    @Override
    protected Cursor provideFilteredDataSet(ContentResolver iCR, final String iFilter) {
        long rStartTime = System.currentTimeMillis();
        MatrixCursor oResultCursor = null;
        long rStartTimeStep = System.currentTimeMillis();
        // Softphones whose data matches the typed filter.
        Map<String, List<String>> softphones = mContactsDB.getIdSoftphonePairForQuery(iFilter);
        // contactIds mapped to whether their softphone rows were already added
        Map<String, Boolean> handledRelatedContacts = new HashMap<>();
        for (Map.Entry<String, List<String>> item : softphones.entrySet()) {
            handledRelatedContacts.put(item.getKey(), false);
        }
        Log.d(TAG, "provideFilteredDataSet: softphones query time: " + (System.currentTimeMillis() - rStartTimeStep));

        rStartTimeStep = System.currentTimeMillis();
        try (Cursor cursor1 = iCR.query(ContactQueries.Sms.Companion.getURI(),
                            ContactQueries.Sms.Companion.getPROJECTION(),
                                   ContactQueries.Sms.Companion.getSELECTION(),
                new String[]{iFilter + "%", iFilter + "%"},
                        ContactDataProvider.getSortOrderQuery())) {

            Log.d(TAG, "provideFilteredDataSet: cursor1 query time: " + (System.currentTimeMillis() - rStartTimeStep));
            rStartTimeStep = System.currentTimeMillis();
            if (cursor1 != null && cursor1.moveToFirst()) {
                oResultCursor = new MatrixCursor(ContactQueries.Sms.Companion.getPROJECTION(), cursor1.getCount());
                // Added before any contact row so the free-text option heads the list.
                addSendToRow(oResultCursor, iFilter);
                // adding Softphones related to the matched contacts, queried directly by their ids
                Map<String, List<String>> idSoftphonePairDirectQueryResults = mContactsDB.getIdSoftphonePairForIds(extractIds(cursor1));
                for (Map.Entry<String, List<String>> e : idSoftphonePairDirectQueryResults.entrySet()) {
                    // No rows exist yet at this point, so overwriting with false never loses a
                    // true flag.
                    handledRelatedContacts.put(e.getKey(), false);
                }
                do {
                    String contactId = cursor1.getString(ContactQueries.Sms.Companion.getID_COL());
                    List<String> relatedSoftphones = softphones.get(contactId);
                    // Example: contact "5" present in both maps with lists A and B gets only A,
                    // because the first addSoftphones call flips its flag. A contact present only
                    // in the direct map gets its direct list.
                    List<String> softphonesInDirectQuery = idSoftphonePairDirectQueryResults.get(contactId);

                    // adding Related Softphones
                    addSoftphones(oResultCursor, cursor1, handledRelatedContacts, contactId, relatedSoftphones);
                    // adding Softphones from the direct query if they were not added above
                    addSoftphones(oResultCursor, cursor1, handledRelatedContacts, contactId, softphonesInDirectQuery);

                    oResultCursor.newRow()
                            .add(cursor1.getString(ContactQueries.Sms.Companion.getID_COL()))
                            .add(cursor1.getString(ContactQueries.Sms.Companion.getDISPLAY_NAME_COL()))
                            .add(cursor1.getString(ContactQueries.Sms.Companion.getPHOTO_URI_COL()))
                            .add(cursor1.getString(ContactQueries.Sms.Companion.getPHONE_TYPE_COL()))
                            .add(cursor1.getString(ContactQueries.Sms.Companion.getPHONE_NUMBER_COL()));

                } while (cursor1.moveToNext());
            }
            Log.d(TAG, "provideFilteredDataSet: cursor1 process time: " + (System.currentTimeMillis() - rStartTimeStep));
            rStartTimeStep = System.currentTimeMillis();
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }

        // Contacts without a phone number whose name starts with the filter; these can only appear
        // as softphone rows.
        try (Cursor cursor2 = iCR.query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[] {"contact_id"},
                        String.format("%s LIKE ? AND %s = 0",
                            "display_name",
                            "has_phone_number"),
                        new String[]{iFilter + "%"}, ContactDataProvider.getSortOrderQuery())) {

            Log.d(TAG, "provideFilteredDataSet: cursor2 query time: " + (System.currentTimeMillis() - rStartTimeStep));
            rStartTimeStep = System.currentTimeMillis();
            if (cursor2 != null && cursor2.moveToFirst()) {
                do {
                    String contactId = cursor2.getString(0);
                    // One ContactsDB lookup per matching Data row.
                    Map<String, List<String>> luckySeven = mContactsDB.getIdSoftphonePairForIds(new HashSet<>(Collections.singletonList(contactId)));
                    if (luckySeven.isEmpty()) {
                        // In a do-while, continue jumps to the moveToNext condition, so the loop
                        // still advances.
                        continue;
                    }
                    // Merged into the same map so processContactsWithSoftphoneOnly finds these
                    // lists when it checks the flags.
                    softphones.putAll(luckySeven);
                    handledRelatedContacts.put(contactId, false);
                } while (cursor2.moveToNext());
            }
            Log.d(TAG, "provideFilteredDataSet: cursor2 process time: " + (System.currentTimeMillis() - rStartTimeStep));
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }
        // Null when cursor1 was null, empty or threw before the cursor was created; the free-text
        // row is still offered first.
        if (oResultCursor == null) {
            oResultCursor = new MatrixCursor(ContactQueries.Sms.Companion.getPROJECTION());
            addSendToRow(oResultCursor, iFilter);
        }

        processContactsWithSoftphoneOnly(handledRelatedContacts, softphones, oResultCursor);

        Log.d(TAG, "provideFilteredDataSet: total time: " + (System.currentTimeMillis() - rStartTime));
        return oResultCursor;
    }

    private Set<String> extractIds(Cursor iCursor) {
        // Precondition: the cursor has at least one row, since the first row is read without
        // checking moveToFirst. The only caller invokes it after moveToFirst has succeeded.
        Set<String> oResult = new HashSet<>(iCursor.getCount());
        int cursorPosition = iCursor.getPosition();
        iCursor.moveToFirst();
        do {
            oResult.add(iCursor.getString(ContactQueries.Sms.Companion.getID_COL()));
        } while(iCursor.moveToNext());
        // Restores the caller's position so its own iteration is not disturbed.
        iCursor.moveToPosition(cursorPosition);
        return oResult;
    }

    private void addSendToRow(MatrixCursor iCursor, String iFilter) {
        // Decremented even when the text is rejected and no row is added, so ids can skip values.
        mNonContactId--;
        // The row holds the negative id, the label plus the raw filter (spaces kept), an empty
        // photo, NON_CONTACT_TYPE, and the raw filter as the number.
        if (freeTextOkAsRecipient(iFilter))
            iCursor.newRow()
                        .add(String.valueOf(mNonContactId))
                        .add(mSendToLabel + " " + iFilter)
                        .add("")
                        .add(NON_CONTACT_TYPE)
                        .add(iFilter);
    }

    /**
     * Accepts text that is non-empty digits after removing spaces and at most one leading '+'.
     * Examples: "+1 555 0100" becomes "15550100" and passes; "++1" leaves "+1" and fails;
     * "555-0100" fails on the hyphen.
     */
    static public boolean freeTextOkAsRecipient(String iText) {
        if (iText == null)
            return false;

        // Only the space character is removed; a tab or other whitespace stays and makes the digit
        // check fail.
        iText = iText.replace(" ", "");

        if (iText.isEmpty())
            return false;

        if (iText.startsWith("+")) {
            iText = iText.substring(1);
        }

        // Rejects a lone "+" (or "+" with spaces), which is empty once the sign is stripped.
        if (iText.isEmpty()) {
            return false;
        }

        return TextUtils.isDigitsOnly(iText);
    }
}
