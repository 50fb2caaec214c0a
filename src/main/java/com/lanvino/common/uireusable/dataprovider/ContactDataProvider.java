/*
 * Builds contact cursors for a filterable list. provideFullDataSet copies every selected contact
 * into a MatrixCursor with one row per contact. provideFilteredDataSet turns the search over
 * contact data into one row per matched data row, plus softphone numbers taken from the local
 * ContactsDB. Both results use the FilterResult projection, which constructDataObject reads back
 * into a ContactDataItem for a given position. Display names are split into first and last name by
 * getNames, and row types become UI labels through convertMimetypeForUi. The selection and the
 * sort key are both read from the shared settings on every call.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.ContactDataItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data provider to show available contacts.
 */
public class ContactDataProvider extends AbstractFilterableCursorDataProvider<ContactDataItem> {

    private final static String TAG = "ContactDataProvider";

    /**
     * Read by index in the softphone fallback loop of provideFilteredDataSet: 0 is the display
     * name, 1 the photo URI, 2 the photo id.
     */
    private final static String[] CONTACT_ROW_PROJECTION = new String[]{
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_ID};
    private final static String CONTACT_ROW_SELECTION = String.format("%s = ?", ContactsContract.Contacts._ID);

    private final static String SOFTPHONE_MIMETYPE = "";

    /**
     * Source of the softphone numbers merged into filtered results, keyed by contact id.
     */
    private final ContactsDB mContactsDB;

    public ContactDataProvider(final Context ctx, final ContactsDB contactsDB){
        super(ctx);
        mContactsDB = contactsDB;
    }

    /**
     * Returns null when there is no resolver, otherwise a cursor, possibly empty, over the one
     * contact whose _ID equals id; the caller owns the cursor and must close it.
     */
    public static Cursor getContactRow(final String id, final ContentResolver cr){
        if(cr == null){
            return null;
        }
        return cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_ROW_PROJECTION, CONTACT_ROW_SELECTION, new String[]{id}, null);
    }

    /**
     * Any saved sort value other than last name falls back to sort_key.
     */
    static String getSortOrderQuery() {
        // Now we support first and last name sort. So, if user selected it, pickup appropriate sort key.
        return ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName ? "sort_key_alt" : "sort_key";
    }

    @Override
    protected ContactDataItem constructDataObject(final Cursor cursor, final int position) {
        // The cursor is positioned first because the static overload reads whatever row is
        // current.
        cursor.moveToPosition(position);
        return constructDataObject(cursor);
    }

    /**
     * Reads the current row by FilterResult column indices, so the cursor must use that
     * projection, as both MatrixCursors built in this class do.
     */
    public static ContactDataItem constructDataObject(final Cursor cursor) {
        return ContactDataItem.createBuilder()
                .setId(cursor.getString(ContactQueries.FilterResult.Companion.getID()))
                .setFirstName(cursor.getString(ContactQueries.FilterResult.Companion.getFIRST_NAME()))
                .setLastName(cursor.getString(ContactQueries.FilterResult.Companion.getLAST_NAME()))
                .setQueryData(cursor.getString(ContactQueries.FilterResult.Companion.getQUERY_DATA()))
                .setQueryDataType(cursor.getString(ContactQueries.FilterResult.Companion.getQUERY_DATA_TYPE()))
                .setImageUri(cursor.getString(ContactQueries.FilterResult.Companion.getPHOTO_URI())).build();
    }

    @Override
    protected Cursor provideFullDataSet(final ContentResolver cr) {
        final String[] CONTACT_PROJECTION = ContactQueries.AllContacts.Companion.getPROJECTION();

        String CONTACT_SELECTION_NO_GROUP_NO_NOPHONE;
        // The setting is read on every call, so a change to ShowAllContacts takes effect on the
        // next load.
        if(BriaGraph.INSTANCE.getSettings().getBool(ESetting.ShowAllContacts)){
            CONTACT_SELECTION_NO_GROUP_NO_NOPHONE = ContactQueries.AllContacts.Companion.getSELECTION_NO_GROUP();
        } else {
            CONTACT_SELECTION_NO_GROUP_NO_NOPHONE = ContactQueries.AllContacts.Companion.getSELECTION();
        }

        String sortOrderQuery =  getSortOrderQuery();

        // Starts as an empty cursor, so the method returns an empty result rather than null when
        // the query throws, returns null or has no rows.
        MatrixCursor contactsCursor = new MatrixCursor(ContactQueries.FilterResult.Companion.getPROJECTION(), 1);

        // We need to try-catch because if there are any issues with cursor from dataProvider
        // app could even crash
        try (Cursor cursor = cr.query(ContactQueries.AllContacts.Companion.getCONTENT_URI(), CONTACT_PROJECTION, CONTACT_SELECTION_NO_GROUP_NO_NOPHONE, null, sortOrderQuery)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Replaced by a cursor sized to the real row count once there is at least one
                    // row.
                    contactsCursor = new MatrixCursor(ContactQueries.FilterResult.Companion.getPROJECTION(), cursor.getCount());
                    do {
                        String[] names = getNames(cursor.getString(ContactQueries.AllContacts.Companion.getDISPLAY_NAME()));
                        // Values are added by position, so their order must follow the
                        // FilterResult projection that constructDataObject reads; the two literal
                        // values fill the query data and type columns, which full-list rows don't
                        // use.
                        contactsCursor.newRow()
                                .add(cursor.getInt(ContactQueries.AllContacts.Companion.getID()))
                                .add(names[0])
                                .add(names[1])
                                .add("")
                                .add("")
                                .add(cursor.getString(ContactQueries.AllContacts.Companion.getPHOTO_THUMBNAIL_DATA()));

                    } while (cursor.moveToNext());
                }
            }
        }catch (Exception e){
            //        exception could be various, do not crash app
            Log.w(TAG, "Contacts exception non fatal "+e.getMessage());
        }
        return contactsCursor;
    }

    @Override
    protected Cursor provideFilteredDataSet(final ContentResolver cr, final String query) {
        // The goal is to get the following rows:
        // . all matched contacts (matched by name, email, address)
        // . phone numbers for the matched contacts
        // . softphone numbers for the matched contacts
        String CONTACT_SELECTION_NO_GROUP_NO_NOPHONE;
        if(BriaGraph.INSTANCE.getSettings().getBool(ESetting.ShowAllContacts)){
            CONTACT_SELECTION_NO_GROUP_NO_NOPHONE = ContactQueries.Filter.Companion.getSELECTION_NO_GROUP();
        } else {
            CONTACT_SELECTION_NO_GROUP_NO_NOPHONE = ContactQueries.Filter.Companion.getSELECTION();
        }

        // Turns the query into a prefix pattern: "ann" becomes "ann%", which is bound to each of
        // the four placeholders of the Filter selection.
        final String queryP = query + "%";
        final String[] arguments = new String[]{queryP, queryP, queryP, queryP};

        String sortOrderQuery = getSortOrderQuery();
        // Softphone numbers for the contacts the local database matches against the query; each id
        // starts unprocessed so that its numbers are written only once.
        Map<String, List<String>> idSoftphonePair = mContactsDB.getIdSoftphonePairForQuery(query);
        Map<String, Boolean> contactIdProcessedMap = new HashMap<>();

        for(Map.Entry<String, List<String>> idList :  idSoftphonePair.entrySet()){

            contactIdProcessedMap.put(idList.getKey(), false);
        }

        // Stays null if the query yields no rows; an empty cursor replaces it after the try block.
        MatrixCursor contactRowCursor = null;

        // We need to try-catch because if there are any issues with cursor from dataProvider
        // app could even crash
        try (Cursor cursor = cr.query(ContactQueries.Filter.Companion.getURI(), ContactQueries.Filter.Companion.getPROJECTION(), CONTACT_SELECTION_NO_GROUP_NO_NOPHONE, arguments, sortOrderQuery)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactRowCursor = new MatrixCursor(ContactQueries.FilterResult.Companion.getPROJECTION(), cursor.getCount());
                    // Ids of contacts already seen, used to keep name rows to at most one per
                    // contact.
                    Set<String> addresses = new HashSet<>();
                    do {
                        String id = cursor.getString(ContactQueries.Filter.Companion.getID());
                        final String type = cursor.getString(ContactQueries.Filter.Companion.getMIMETYPE());

                        String address = null;
                        // A name row gets through only if no earlier row of the same contact was
                        // seen, while other rows always pass. For contact 7 with a phone row
                        // before its name row, only the phone row is kept; with the name row
                        // first, both rows are kept.
                        if (!ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type) || !addresses.contains(id)) { // Name should be added only once
                            addresses.add(id);
                            // get the address of current row - phone number, sip address or email address
                            address = cursor.getString(ContactQueries.Filter.Companion.getDATA());
                        }
                        // Add softphone numbers for the matching contact id
                        List<String> softphoneNumberList =  idSoftphonePair.get(id);
                        // On the first row of a contact that has softphone numbers, all of those
                        // numbers are written ahead of that row's own address. The contact is then
                        // flagged, so later rows skip this block and the fallback loop below
                        // ignores it.
                        if(softphoneNumberList != null && !contactIdProcessedMap.get(id)) { //check if contact row has already been processed
                            int softphoneNumberCount = softphoneNumberList.size();
                            for (int i = 0; i < softphoneNumberCount; i++) {
                                String softphoneNumber = softphoneNumberList.get(i);
                                addresses.add(id);
                                contactIdProcessedMap.put(id, true);
                                fillRow(cursor, contactRowCursor, id, SOFTPHONE_MIMETYPE, softphoneNumber);
                            }

                        }
                        if (address != null) {
                            fillRow(cursor, contactRowCursor, id, type, address);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }catch (Exception e){
            CrashInDebug.with(TAG, e);
        }

        // Sized for the contacts whose softphone rows the fallback loop may still add.
        if(contactRowCursor == null){
            contactRowCursor = new MatrixCursor(ContactQueries.FilterResult.Companion.getPROJECTION(), contactIdProcessedMap.entrySet().size());
        }

        // Contacts with softphone numbers that were not matched by the filtering query
        for(Map.Entry<String, Boolean> entry : contactIdProcessedMap.entrySet()){

            // Contacts still flagged false never appeared in the filter cursor. Their name and
            // photo are loaded through getContactRow, and each of their softphone numbers becomes
            // its own row.
            if(!entry.getValue()){


                String contactId = entry.getKey();
                // We need to try-catch because if there are any issues with cursor from dataProvider
                // app could even crash
                try (Cursor cursor = getContactRow(contactId, mContentResolver)) {
                    if (cursor != null && cursor.moveToFirst()) {

                        String id = contactId;
                        String displayName = cursor.getString(0);

                        // Add softphone numbers for the matching contact id
                        String imageUri = cursor.getString(1);
                        cursor.getInt(2);

                        for (String softphoneNumber : idSoftphonePair.get(id)) {
                            fillRow(contactRowCursor, id, SOFTPHONE_MIMETYPE, softphoneNumber, displayName, imageUri);
                        }

                    }
                }catch (Exception e){
                    CrashInDebug.with(TAG, e);
                }
            }

        }
        return contactRowCursor;
    }

    /** Fills a result row from the current row of the filtering cursor
     * @param cursor original cursor for filtering query
     * @param resultCursor cursor for data shown by this adapter
     * @param id contact db record id
     * @param type row type - phone, email, etc.
     * @param address phone number, email, url, etc.
     */
    private void fillRow(final Cursor cursor, final MatrixCursor resultCursor, final String id, final String type, final String address) {

        // Takes the name and photo from the filter cursor's current row, so the cursor must
        // already sit on the row being copied.
        final String displayName = cursor.getString(ContactQueries.Filter.Companion.getDISPLAY_NAME());
        final String uri = cursor.getString(ContactQueries.Filter.Companion.getPHOTO_URI());
        fillRow(resultCursor, id, type, address, displayName, uri);

    }

    /**
     * Writes one result row in FilterResult column order, with the mimetype replaced by its UI
     * label.
     */
    private void fillRow(MatrixCursor resultCursor, String id, String type, String address, String displayName, String uri) {

        final String[] names = getNames(displayName);

        resultCursor.newRow()
                .add(id)
                .add(names[0])
                .add(names[1])
                .add(address)
                .add(convertMimetypeForUi(type))
                .add(uri);
    }

    /**
     * Splits at the first space after trimming: "Mary Ann Lee" gives "Mary" and "Ann Lee", while
     * "Bob" gives "Bob" and an empty last name.
     */
    private String[] getNames(final String displayName) {
        final String givenName = displayName.trim();
        final int idx = givenName.indexOf(" ");
        String firstName, lastName;
        // After trim the string cannot start with a space, so idx is either -1 or positive.
        if (idx > 0) {
            firstName = givenName.substring(0, idx);
            lastName = givenName.substring(idx + 1);
        } else {
            firstName = givenName;
            lastName = "";
        }
        return new String[]{firstName, lastName};
    }

    /**
     * Maps a contact data mimetype to the label shown in the list; the structured-name type gets
     * no label.
     */
    private String convertMimetypeForUi(final String mimetype) {
        switch (mimetype) {
            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                return "";
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                return "Phone";
            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                return "Email";
            case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
                return "Sip Address";
            case SOFTPHONE_MIMETYPE:
                return "Softphone";
            default:
                // Unrecognized types throw in debug mode and fall back to "Unknown" otherwise.
                if (ClientConfig.get().isDebugMode()) {
                    throw new RuntimeException("Unknown mimetype: " + mimetype);
                }
                return "Unknown";
        }
    }
}
