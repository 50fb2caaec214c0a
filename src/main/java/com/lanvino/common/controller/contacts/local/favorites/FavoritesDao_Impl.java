/*
 * Implements FavoritesDao over a RoomDatabase for the favorites_room table. The constructor builds
 * three reusable statement adapters: insert-or-replace, delete by _id, and update by _id. Each
 * adapter binds the fields of a FavoriteDataItem to numbered placeholders. Each write method runs
 * inside its own transaction. Each read method acquires a pooled RoomSQLiteQuery, binds its
 * arguments, runs the query, copies the columns by name into items made with the no-argument
 * constructor, and then closes the cursor and releases the statement. The Flowable variant keeps
 * its bound statement so it can run the query again whenever the table changes.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class FavoritesDao_Impl implements FavoritesDao {
    /**
     * Database shared by the adapters and the queries, which all open transactions and cursors on
     * it.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfFavoriteDataItem;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFavoriteDataItem;

    private final EntityDeletionOrUpdateAdapter __updateAdapterOfFavoriteDataItem;

    public FavoritesDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // The first placeholder is wrapped in nullif(?, 0), so an item with id 0 is inserted with
        // a NULL key and SQLite assigns the next rowid. With OR REPLACE, an item whose id is
        // already present replaces that row instead of failing.
        this.__insertionAdapterOfFavoriteDataItem = new EntityInsertionAdapter<FavoriteDataItem>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `favorites_room` (`_id`,`contactID`,`owner`,`name`,`preferred_address`,`preferred_action`,`image_uri`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FavoriteDataItem value) {
                // Placeholders 1 to 7 follow the column list in createQuery, so the order of the
                // binds must match it.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.contactID);
                // Null strings are bound as SQL NULL, since bindString cannot take null.
                if (value.mOwner == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.mOwner);
                }
                if (value.name == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.name);
                }
                if (value.preferredAddress == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.preferredAddress);
                }
                stmt.bindLong(6, value.preferredAction);
                if (value.imageUri == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.imageUri);
                }
            }
        };
        // Matches on _id alone, so the other fields of the item are ignored. An item whose id
        // matches no row deletes nothing and adds 0 to the count.
        this.__deletionAdapterOfFavoriteDataItem = new EntityDeletionOrUpdateAdapter<FavoriteDataItem>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `favorites_room` WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FavoriteDataItem value) {
                stmt.bindLong(1, value.id);
            }
        };
        // Sets every column, including _id, on the row whose _id equals the item id. OR REPLACE
        // means a constraint conflict removes the conflicting row instead of aborting the update.
        this.__updateAdapterOfFavoriteDataItem = new EntityDeletionOrUpdateAdapter<FavoriteDataItem>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `favorites_room` SET `_id` = ?,`contactID` = ?,`owner` = ?,`name` = ?,`preferred_address` = ?,`preferred_action` = ?,`image_uri` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FavoriteDataItem value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.contactID);
                if (value.mOwner == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.mOwner);
                }
                if (value.name == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.name);
                }
                if (value.preferredAddress == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.preferredAddress);
                }
                stmt.bindLong(6, value.preferredAction);
                if (value.imageUri == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.imageUri);
                }
                // Placeholder 8 is the WHERE key and takes the same id as placeholder 1, so the
                // row keeps its key.
                stmt.bindLong(8, value.id);
            }
        };
    }

    @Override
    public long insert(FavoriteDataItem aFavoriteDataItem) {
        // Room forbids this blocking call while a suspending transaction is open on the thread.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the rowid of the row written. For a new item with id 0 this is the assigned
            // key, which the item itself does not receive.
            long _result = __insertionAdapterOfFavoriteDataItem.insertAndReturnId(aFavoriteDataItem);
            // Marking success before endTransaction commits the write. If insertAndReturnId
            // throws, this step is skipped and endTransaction rolls back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Long> insert(List<? extends FavoriteDataItem> aAll) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Ids come back in the order of aAll, and all rows are committed together or rolled
            // back together.
            List<Long> _result = __insertionAdapterOfFavoriteDataItem.insertAndReturnIdsList(aAll);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int delete(FavoriteDataItem aFavoriteDataItem) {
        __db.assertNotSuspendingTransaction();
        int _total = 0;
        __db.beginTransaction();
        try {
            // handle returns the number of rows deleted for this item, either 0 or 1 because _id
            // is the primary key.
            _total += __deletionAdapterOfFavoriteDataItem.handle(aFavoriteDataItem);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int delete(List<? extends FavoriteDataItem> aAll) {
        __db.assertNotSuspendingTransaction();
        int _total = 0;
        __db.beginTransaction();
        try {
            // handleMultiple runs the delete once per item and sums the affected rows. For
            // example, three items with two existing ids give 2.
            _total += __deletionAdapterOfFavoriteDataItem.handleMultiple(aAll);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int update(FavoriteDataItem aFavoriteDataItem) {
        __db.assertNotSuspendingTransaction();
        int _total = 0;
        __db.beginTransaction();
        try {
            // Returns the rows changed, 0 when no row has the item id.
            _total += __updateAdapterOfFavoriteDataItem.handle(aFavoriteDataItem);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int update(List<? extends FavoriteDataItem> aAll) {
        __db.assertNotSuspendingTransaction();
        int _total = 0;
        __db.beginTransaction();
        try {
            // Sums the rows changed across all items in one transaction; if any item fails, none
            // of the updates are kept.
            _total += __updateAdapterOfFavoriteDataItem.handleMultiple(aAll);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<FavoriteDataItem> getAll() {
        // Sorted by name with SQLite default text ordering, so it is case-sensitive.
        final String _sql = "\n        SELECT * \n        FROM favorites_room \n        ORDER BY name";
        // Takes a statement with zero arguments from Room's shared pool; it must be returned with
        // release.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false means no cancellation signal and no forced transaction for the read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The column indexes are looked up by name once per query; a missing column throws
            // IllegalArgumentException.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfContactID = CursorUtil.getColumnIndexOrThrow(_cursor, "contactID");
            final int _cursorIndexOfMOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPreferredAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_address");
            final int _cursorIndexOfPreferredAction = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_action");
            final int _cursorIndexOfImageUri = CursorUtil.getColumnIndexOrThrow(_cursor, "image_uri");
            // Presizes the list to the row count. An empty table yields an empty list, not null.
            final List<FavoriteDataItem> _result = new ArrayList<FavoriteDataItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final FavoriteDataItem _item;
                _item = new FavoriteDataItem();
                // Every column is copied, so the stored id survives and later update or delete
                // calls can find the row.
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.contactID = _cursor.getInt(_cursorIndexOfContactID);
                _item.mOwner = _cursor.getString(_cursorIndexOfMOwner);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.preferredAddress = _cursor.getString(_cursorIndexOfPreferredAddress);
                _item.preferredAction = _cursor.getInt(_cursorIndexOfPreferredAction);
                _item.imageUri = _cursor.getString(_cursorIndexOfImageUri);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the statement goes back to the pool, even when mapping
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<FavoriteDataItem> getAllFavoritesByOwnerAndEmptyOwner(String aOwner) {
        // IS compares null-safely, so a null aOwner matches rows whose owner is NULL. Rows with an
        // empty owner always match: aOwner "u1" returns rows owned by "u1" plus those with owner
        // ''. There is no ORDER BY, so the row order is not defined.
        final String _sql = "\n        SELECT * FROM \n        favorites_room \n        WHERE owner = '' OR owner IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (aOwner == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, aOwner);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfContactID = CursorUtil.getColumnIndexOrThrow(_cursor, "contactID");
            final int _cursorIndexOfMOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPreferredAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_address");
            final int _cursorIndexOfPreferredAction = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_action");
            final int _cursorIndexOfImageUri = CursorUtil.getColumnIndexOrThrow(_cursor, "image_uri");
            final List<FavoriteDataItem> _result = new ArrayList<FavoriteDataItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final FavoriteDataItem _item;
                _item = new FavoriteDataItem();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.contactID = _cursor.getInt(_cursorIndexOfContactID);
                _item.mOwner = _cursor.getString(_cursorIndexOfMOwner);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.preferredAddress = _cursor.getString(_cursorIndexOfPreferredAddress);
                _item.preferredAction = _cursor.getInt(_cursorIndexOfPreferredAction);
                _item.imageUri = _cursor.getString(_cursorIndexOfImageUri);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Flowable<List<FavoriteDataItem>> getAllFavoritesByOwnerAndEmptyOwnerFlowable(String aOwner) {
        final String _sql = "\n        SELECT * FROM \n        favorites_room \n        WHERE owner = '' OR owner IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (aOwner == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, aOwner);
        }
        // Emits the query result on subscription and again each time favorites_room is invalidated
        // by a write. The false flag runs each query outside a transaction.
        return RxRoom.createFlowable(__db, false, new String[]{"favorites_room"}, new Callable<List<FavoriteDataItem>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<FavoriteDataItem> call() throws Exception {
                // Runs on each emission with the same bound owner argument. Only the cursor is
                // closed here, because the statement must stay usable.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
                    final int _cursorIndexOfContactID = CursorUtil.getColumnIndexOrThrow(_cursor, "contactID");
                    final int _cursorIndexOfMOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfPreferredAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_address");
                    final int _cursorIndexOfPreferredAction = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_action");
                    final int _cursorIndexOfImageUri = CursorUtil.getColumnIndexOrThrow(_cursor, "image_uri");
                    final List<FavoriteDataItem> _result = new ArrayList<FavoriteDataItem>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final FavoriteDataItem _item;
                        _item = new FavoriteDataItem();
                        _item.id = _cursor.getInt(_cursorIndexOfId);
                        _item.contactID = _cursor.getInt(_cursorIndexOfContactID);
                        _item.mOwner = _cursor.getString(_cursorIndexOfMOwner);
                        _item.name = _cursor.getString(_cursorIndexOfName);
                        _item.preferredAddress = _cursor.getString(_cursorIndexOfPreferredAddress);
                        _item.preferredAction = _cursor.getInt(_cursorIndexOfPreferredAction);
                        _item.imageUri = _cursor.getString(_cursorIndexOfImageUri);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public FavoriteDataItem getFavoriteItemByCurrentOwner(int aContactId, String aOwner) {
        // Matches rows for this contact whose owner equals aOwner, or whose owner is empty; a null
        // aOwner matches a NULL owner through IS.
        final String _sql = "\n        SELECT * FROM \n        favorites_room \n        WHERE contactID IS ? \n        AND (owner IS ? OR owner = '')";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, aContactId);
        _argIndex = 2;
        if (aOwner == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, aOwner);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfContactID = CursorUtil.getColumnIndexOrThrow(_cursor, "contactID");
            final int _cursorIndexOfMOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPreferredAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_address");
            final int _cursorIndexOfPreferredAction = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_action");
            final int _cursorIndexOfImageUri = CursorUtil.getColumnIndexOrThrow(_cursor, "image_uri");
            final FavoriteDataItem _result;
            // Only the first matching row is mapped. Since there is no ORDER BY, it is not defined
            // which row wins when an owned row and an empty-owner row both match.
            if(_cursor.moveToFirst()) {
                _result = new FavoriteDataItem();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.contactID = _cursor.getInt(_cursorIndexOfContactID);
                _result.mOwner = _cursor.getString(_cursorIndexOfMOwner);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.preferredAddress = _cursor.getString(_cursorIndexOfPreferredAddress);
                _result.preferredAction = _cursor.getInt(_cursorIndexOfPreferredAction);
                _result.imageUri = _cursor.getString(_cursorIndexOfImageUri);
            } else {
                // With no matching row the method returns null rather than throwing.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public FavoriteDataItem getById(int aContactId) {
        // Filters on contactID only, not on _id or owner, so a contact stored for several owners
        // yields whichever row the cursor returns first.
        final String _sql = "\n        SELECT * FROM \n        favorites_room \n        WHERE contactID IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, aContactId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfContactID = CursorUtil.getColumnIndexOrThrow(_cursor, "contactID");
            final int _cursorIndexOfMOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPreferredAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_address");
            final int _cursorIndexOfPreferredAction = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_action");
            final int _cursorIndexOfImageUri = CursorUtil.getColumnIndexOrThrow(_cursor, "image_uri");
            final FavoriteDataItem _result;
            if(_cursor.moveToFirst()) {
                _result = new FavoriteDataItem();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.contactID = _cursor.getInt(_cursorIndexOfContactID);
                _result.mOwner = _cursor.getString(_cursorIndexOfMOwner);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.preferredAddress = _cursor.getString(_cursorIndexOfPreferredAddress);
                _result.preferredAction = _cursor.getInt(_cursorIndexOfPreferredAction);
                _result.imageUri = _cursor.getString(_cursorIndexOfImageUri);
            } else {
                // Null signals that no row has this contactID.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
