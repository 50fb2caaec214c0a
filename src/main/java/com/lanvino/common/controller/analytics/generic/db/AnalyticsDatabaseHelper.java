package com.lanvino.common.controller.analytics.generic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanvino.common.mdm.MdmSQLiteOpenHelper;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

/**
 * SQLite store for analytics data. It holds free-form name/value pairs (miscData), per-user
 * accounts with failed-registration and IM counters, and per-call records. Every counter and call
 * attribute is stored as text.
 */
public class AnalyticsDatabaseHelper extends MdmSQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "analytics_new.db";
    private static final String LOG_TAG = "AnalyticsDatabaseHelper";

    private static AnalyticsDatabaseHelper instance;

    // DB tables
    private static final String CREATE_MISCDATA_TABLE = "create table if not exists miscData(id integer primary key autoincrement, name text not null, value text not null)";
    private static final String CREATE_USER_TABLE = "create table if not exists user(userName text primary key not null)";
    private static final String CREATE_ACCOUNT_TABLE = "create table if not exists account(accountId integer not null, "
            + "userName not null references user(userName), failedRegistrations text, outgoingIms text, incomingIms text, primary key(accountId, userName))";
    private static final String CREATE_CALL_TABLE = "create table if not exists call(id integer primary key autoincrement, accountId integer references account(accountId), userName text references account(username), callId text, "
            + "callStart text, callDuration text, "
            + "incoming text, callSuccessful text, failedDialedCallReason text, numDigitsDialed text, "
            + "callTransfer text, localConference text, maxConferenceParticipants text, videoConference text, "
            + "audioInCodec text, audioOutCodec text, recordedCall text, usbDevice text, bluetoothDevice text, "
            + "videoOutDevice text, videoOutCodec text, videoOutLayout text, videoOutWidth text, videoOutHeight text, "
            + "videoInCodec text, videoInLayout text, videoInWidth text, videoInHeight text, oneWayAudio text, "
            + "poorNetworkQualityIndicated text, dataNetworkType text, networkIpChange text, vqmReport text, mediaEncryption text)";

    /**
     * Supports the lookups by name in the misc data getters and setters.
     */
    private static final String[] DB_INDEXES = new String[]{
            "create index if not exists idx_Misc_Name on miscData(name)",
    };

    private AnalyticsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    public static AnalyticsDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from holding on to an Activity.
            instance = new AnalyticsDatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * This closes the database and drops the cached reference, so the next getInstance builds a
     * new helper.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.closeDB();
            instance = null;
        }
    }

    private void closeDB() {
        SQLiteDatabase db = getReadableDatabase();
        if(db != null && db.isOpen()) {
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses "if not exists", so running it against existing tables leaves them
        // untouched.
        db.execSQL(CREATE_MISCDATA_TABLE);
        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_ACCOUNT_TABLE);
        db.execSQL(CREATE_CALL_TABLE);
        for (String sql : DB_INDEXES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion);
    }

    /**
     * @param table - which table to query
     * @param columnName - column name to search
     * @param selection - can be null, then returns the first item
     * @param selectionArgs - can be null, used only if selection is not null
     * @return - value from DB by columnName
     */
    public String getValueFromDB(String table, String columnName, String selection, String[] selectionArgs) {
        String value = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = new String[]{columnName};

        try (Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex(columnName));
            }
            // No row and a NULL column both come back as "", so an empty result never reaches the
            // caller as null.
            if (value == null) {
                value = "";
            }
        } catch (Exception e) {
            CrashInDebug.with(LOG_TAG, "getValueFromDB error - table=" + table + " columnName=" + columnName + " selection=" + selection + " " + e.getMessage(), e);
            // On failure the error text is returned as the value instead of being thrown. Callers
            // can tell it apart only by the "error - " prefix.
            value = "error - " + e.getMessage();
        }

        return value;
    }

    /**
     * Get value from DB by item name. Each item is unique
     * @param name
     * @return
     */
    public String getMiscDataValue(String name) {
        String value = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = new String[]{"value"};
        String selection = "name = ?";
        String[] selectionArgs = new String[]{name};

        try (Cursor cursor = db.query("miscData", columns, selection, selectionArgs, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            CrashInDebug.with(LOG_TAG, e);
        }

        // A missing name and a failed query both give "".
        if (value == null) {
            value = "";
        }

        return value;
    }

    /**
     * Set or create value in DB by misc item name. Each item is unique
     * @param name of value
     * @param value to set
     * @return boolean value if a value was set/created
     */
    public boolean setMiscDataValue(String name, String value) {
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("value", value);

        String whereClause = "name = ?";
        String[] whereArgs = {name};

        // Tries an update first and inserts only when no row matched. "name" is added only for the
        // insert, because the update already selects the row by name. Returns true when an
        // existing row was updated.
        if (db.update("miscData", values, whereClause, whereArgs) == 0) {
            values.put("name", name);
            if (db.insert("miscData", null, values) == -1) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Increase specific misc data int value by 1
     * @param name of misc data item
     * @return true if item was increased
     */
    public boolean incMiscDataValue(String name) {
        // Same counting rule as the account counters: a missing or non-numeric value becomes "1",
        // and "4" becomes "5".
        String use = getMiscDataValue(name);
        int res = 1;
        if(!TextUtils.isEmpty(use) && TextUtils.isDigitsOnly(use)) {
            res = Integer.parseInt(use);
            res++;
        }
        return setMiscDataValue(name, String.valueOf(res));
    }

    /**
     * Returns the list of all saved account 'nicknames' for a User
     * Where an account 'nickname' is a String 'acc_' followed by accountId
     * Example - acc_0
     * @param userName
     * @return list of all saved account 'nicknames' for a User
     */
    public ArrayList<String> getAllAccountNicknamesForUser(String userName) {

        if(TextUtils.isEmpty(userName)) {
            Log.e(LOG_TAG, "getAllAccountNicknamesForUser error - userName is null or empty");
            return new ArrayList<String> ();
        }

        SQLiteDatabase db = getReadableDatabase();
        String[] columns = new String[]{"accountId"};
        String selection = "userName = ?";
        String[] selectionArgs = new String[]{userName};
        ArrayList<String> accountNicks = new ArrayList<String> ();
        try (Cursor cursor = db.query("account", columns, selection, selectionArgs, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Builds the "acc_" + accountId form that getAccountId parses back into the
                    // id.
                    accountNicks.add("acc_" + cursor.getString(cursor.getColumnIndex(columns[0])));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CrashInDebug.with(LOG_TAG, e);
        }
        return accountNicks;
    }

    /**
     * Get AnalyticsDO for Account
     * @param accNick - 'nickname' of the account
     * @param userName
     * @return AnalyticsDO if Account 'nickname' exist for a specific User
     */
    public AnalyticsDO getAccountDO(String accNick, String userName) {
        // The account row is created first, so the query below finds it even on first use. Because
        // of this, the incAccount* methods create a missing account.
        if(printAccountError(accNick, userName, "getAccountDO")) return null;
        insertUserAccountIfNotExist(accNick, userName);
        int accountId = getAccountId(accNick);
        SQLiteDatabase db = getReadableDatabase();
        String selection = "accountId = ? AND userName = ?";
        String[] selectionArgs = new String[]{String.valueOf(accountId), userName};
        AnalyticsDO accDO = null;

        try (Cursor cursor = db.query("account", null, selection, selectionArgs, null, null, null)) {
            accDO = getDOFromCursor(cursor);
        } catch (Exception e) {
            CrashInDebug.with(LOG_TAG, e);
        }
        return accDO;
    }

    /**
     * Insert User Account if not exist for specific User
     * @param accNick - account id plus predefined prefix
     * @param userName
     * @return true if Account was inserted/exist
     */
    public boolean insertUserAccountIfNotExist(String accNick, String userName) {
        if(printAccountError(accNick, userName, "insertUserAccountIfNotExist")) return false;
        boolean res = false;
        SQLiteDatabase db = getWritableDatabase();
        int accountId = getAccountId(accNick);

        String[] columns = new String[]{"accountId", "userName"};
        String whereClause = "accountId = ? and userName = ?";
        String[] whereArgs = new String[]{String.valueOf(accountId), userName};

        // New accounts start with all three counters at 0. Returns true when the row already
        // exists or the insert worked, and false when the query throws.
        try (Cursor cursor = db.query("account", columns, whereClause, whereArgs, null, null, null)) {
            boolean inserted = true;
            if(cursor != null) {
                if (cursor.getCount() <= 0) {
                    ContentValues values = new ContentValues();
                    values.put("accountId", accountId);
                    values.put("userName", userName);
                    values.put("failedRegistrations", 0);
                    values.put("outgoingIms", 0);
                    values.put("incomingIms", 0);
                    if (db.insert("account", null, values) <= -1) {
                        inserted = false;
                    }
                }
            }
            res = inserted;
        } catch (Exception e) {
            CrashInDebug.with(LOG_TAG, e);
        }
        return res;
    }

    /**
     * Update User Account
     * Only not null values will be replaced with new ones
     * @param accNick - account id + prefix predefined
     * @param userName
     * @param failedRegistrations - good as null if you don't want to update this
     * @param outgoingIms - good as null if you don't want to update this
     * @param incomingIms - good as null if you don't want to update this
     * @return true if User Account was updated
     */
    private boolean updateUserAccount(String accNick, String userName, String failedRegistrations, String outgoingIms, String incomingIms) {
        if(printAccountError(accNick, userName, "updateUserAccount")) return false;
        boolean res = true;
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        if (failedRegistrations != null)
            values.put("failedRegistrations", failedRegistrations);
        if (outgoingIms != null)
            values.put("outgoingIms", outgoingIms);
        if (incomingIms != null)
            values.put("incomingIms", incomingIms);

        int accountId = getAccountId(accNick);

        String whereClause = "accountId = ? and userName = ?";
        String[] whereArgs = {String.valueOf(accountId), userName};

        // With no matching row, the supplied counters are inserted as a new account row. Counters
        // passed as null are left out of that row.
        if (db.update("account", values, whereClause, whereArgs) == 0) {
            values.put("accountId", accountId);
            values.put("userName", userName);
            if (db.insert("account", null, values) <= -1) {
                res = false;
            }
        }

        return res;
    }

    /**
     * Remove User Account and all it's calls Data from DB
     * @param accNick - account id + prefix predefined
     * @param userName
     * @return true if deleted
     */
    public boolean deleteUserAccount(String accNick, String userName) {
        if(printAccountError(accNick, userName, "deleteUserAccount")) return false;
        boolean res = false;
        SQLiteDatabase db = getWritableDatabase();

        int accountId = getAccountId(accNick);

        String whereClause = "accountId = ? and userName = ?";
        String[] whereArgs = {String.valueOf(accountId), userName};

        // Calls are deleted before the account, using the same id and user filter. The result
        // reflects only whether the account row was removed.
        db.delete("call", whereClause, whereArgs);

        if (db.delete("account", whereClause, whereArgs) > 0) {
            res = true;
        }

        return res;
    }

    /**
     * Increase account failed registrations by 1
     * If account not exist it creates one
     * @param accNick - account id + prefix predefined
     * @param userName
     * @return true if succeeded
     */
    public boolean incAccountFailedRegs(String accNick, String userName) {
        return incAccountSpecField(accNick, userName, "failedRegistrations");
    }

    /**
     * Increase account outgoing IMs by 1
     * If account not exist it creates one
     * @param accNick - account id + prefix predefined
     * @param userName
     * @return true if succeeded
     */
    public boolean incAccountOutgoingIMs(String accNick, String userName) {
        return incAccountSpecField(accNick, userName, "outgoingIms");
    }

    /**
     * Increase account incoming IMs by 1
     * If account not exist it creates one
     * @param accNick - account id + prefix predefined
     * @param userName
     * @return true if succeeded
     */
    public boolean incAccountIncomingIMs(String accNick, String userName) {
        return incAccountSpecField(accNick, userName, "incomingIms");
    }

    /**
     * Increase field of Account (FailedRegistrations, OutgoingIMs, IncomingIMs) by 1
     * @param accNick - account id + prefix predefined
     * @param userName
     * @param fieldName - column name of the account field
     * @return true if succeeded
     */
    private boolean incAccountSpecField(String accNick, String userName, String fieldName) {

        AnalyticsDO accDO = getAccountDO(accNick, userName);
        if(accDO == null) return false;

        // A missing or non-numeric count restarts at 1; otherwise it goes up by one, so "7"
        // becomes "8".
        String useCnt = accDO.getValue(fieldName);
        int byDefault = 1;
        if(!TextUtils.isEmpty(useCnt) && TextUtils.isDigitsOnly(useCnt)) {
            int num = Integer.parseInt(useCnt);
            num++;
            byDefault = num;
        }
        boolean success = false;
        String value = String.valueOf(byDefault);
        // fieldName must be one of the three account counter columns. Any other name updates
        // nothing and returns false.
        if(TextUtils.equals(fieldName, "failedRegistrations"))
            success = updateUserAccount(accNick, userName, value, null, null);

        if(TextUtils.equals(fieldName, "outgoingIms"))
            success = updateUserAccount(accNick, userName, null, value, null);

        if(TextUtils.equals(fieldName, "incomingIms"))
            success = updateUserAccount(accNick, userName, null, null, value);

        return success;
    }

    /**
     * Accepts either a bare id ("5") or a nickname with the "acc_" prefix ("acc_5"); both give 5.
     * Any other text gives -1, which matches no stored account.
     */
    private int getAccountId(String accNick) {
        int accountId = -1;
        if(TextUtils.isDigitsOnly(accNick))
            accountId = Integer.parseInt(accNick);
        else {
            if(!accNick.startsWith("acc_")) return accountId;
            accountId = Integer.parseInt(accNick.substring(4));
        }
        return accountId;
    }

    /**
     * Query call Data (AnalyticsDO) for userName
     * @param userName
     * @param limit
     * @return AnalyticsDO fields:
     *  id
     *  accountId
     *  userName
     *  videoOutCodec
     *  videoInCodec
     *  vqmReport
     */
    public ArrayList<AnalyticsDO> getCallsBasicForUser(String userName, Integer limit) {
        if(TextUtils.isEmpty(userName)) {
            Log.e(LOG_TAG, "getCallsBasicForUser error, userName is null/empty");
            return new ArrayList<AnalyticsDO>();
        }
        SQLiteDatabase db = getReadableDatabase();
        String whereQuery = "username = ?";
        String[] whereArgs = new String[]{userName};
        String[] columns = new String[]{
                "id",
                "accountId",
                "userName",
                "videoOutCodec",
                "videoInCodec",
                "vqmReport"
        };
        // A null limit means no row limit; 10 is passed to the query as "10".
        String limitQuery = limit != null ? String.valueOf(limit) : null;
        ArrayList<AnalyticsDO> calls = new ArrayList<AnalyticsDO>();

        try (Cursor cursor = db.query("call", columns, whereQuery, whereArgs, null, null, null, limitQuery)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    calls.add(getDOFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CrashInDebug.with(LOG_TAG, e);
        }
        return calls;
    }

    /**
     * @param id - CallDO record id
     * @return AnalyticsDO for callId
     */
    public AnalyticsDO getCallDO(String id) {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = "id = ?";
        String[] whereArgs = new String[]{id};
        AnalyticsDO callDO = null;

        try (Cursor cursor = db.query("call", null, whereClause, whereArgs, null, null, null)) {
            callDO = getDOFromCursor(cursor);
        } catch (Exception e) {
            CrashInDebug.with(LOG_TAG, e);
        }
        return callDO;
    }

    /**
     * Insert Call Data(AnalyticsDO) for callId
     * @param callDO
     * @return true if call data inserted
     */
    public boolean insertCall(AnalyticsDO callDO) {
        boolean res = false;

        if(callDO == null || TextUtils.isEmpty(callDO.getValue("accountId")) || TextUtils.isEmpty(callDO.getValue("userName"))) {
            Log.e(LOG_TAG, "insertCall error - callDO is null or no accountId or userName in callDO");
            return false;
        }

        // A nickname such as "acc_3" is turned into "3" and written back into callDO. The call row
        // therefore stores the numeric id, the same value the account table keys on.
        String accountId = callDO.getValue("accountId");
        if(accountId.startsWith("acc_")) {
            accountId = String.valueOf(getAccountId(accountId));
            callDO.setValue("accountId", accountId);
        }
        String userName = callDO.getValue("userName");

        SQLiteDatabase db = getWritableDatabase();

        insertUserAccountIfNotExist(accountId, userName);
        ContentValues values = new ContentValues();

        // Every field held by callDO becomes a column in the insert. A field name with no matching
        // column makes the insert return -1, and the method returns false.
        for (String columnName : callDO.getFields()) {
            values.put(columnName, callDO.getValue(columnName));
        }

        long rowID = db.insert("call", null, values);

        if (rowID > -1) {
            res = true;
        }
        return res;
    }

    // Useful methods
    public void resetUserAccData(String userName) {
        if(TextUtils.isEmpty(userName)) {
            Log.e(LOG_TAG, "resetAllUserData error - invalid userName");
            return;
        }
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = "userName = ?";
        String[] whereArgs = new String[]{userName};
        // Sets the three counters back to "0" on every account of this user; the account rows
        // themselves are kept.
        ContentValues values = new ContentValues();
        values.put("failedRegistrations", "0");
        values.put("outgoingIms", "0");
        values.put("incomingIms", "0");
        db.update("account", values, whereClause, whereArgs);
    }

    // Useful methods
    public void deleteAllUserCalls(String userName) {
        if(TextUtils.isEmpty(userName)) {
            Log.e(LOG_TAG, "deleteAllUserCalls error - invalid userName");
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.delete("call", "userName = ?", new String[]{userName});
    }

    /**
     * Returns true, after logging, when either argument is null or empty; callers then return
     * false without touching the database.
     */
    private boolean printAccountError(String accNick, String userName, String whereFrom) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(accNick)) {
            Log.e(LOG_TAG, whereFrom + " error, invalid userName or accNick");
            return true;
        }
        return false;
    }

    /**
     * Builds one AnalyticsDO from the cursor's current row, keyed by column name, with every value
     * read as a string. A cursor still before its first row is moved to the first row; one already
     * positioned is read where it stands, which lets the loop in getCallsBasicForUser reuse this
     * per row. Returns null for a null or empty cursor.
     */
    private AnalyticsDO getDOFromCursor(Cursor cursor) {
        if(cursor != null && (cursor.getPosition() != -1 || cursor.moveToFirst())) {

            AnalyticsDO callDO = new AnalyticsDO();
            for(int i = 0; i < cursor.getColumnCount(); i ++) {
                callDO.setValue(cursor.getColumnName(i), cursor.getString(i));
            }
            return callDO;
        } else {
            return null;
        }
    }
}
