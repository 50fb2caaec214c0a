package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lanvino.common.util.Preconditions;

/**
 * Base class used for providing Cursor-based data sets, rather than List&lt;T&gt;-based data.
 *
 * @param <DataType> The data model object
 */
public abstract class AbstractFilterableCursorDataProvider<DataType> extends AbstractFilterableDataProvider<DataType, Cursor> {
    protected ContentResolver mContentResolver;
    protected Cursor mDisplayedData;
    private boolean mIsDestroyed;

    public AbstractFilterableCursorDataProvider(Context context) {
        super();
        // The application context is used so that the provider does not keep the given context,
        // such as an Activity, alive.
        mContentResolver = context.getApplicationContext().getContentResolver();
    }

    @Override
    public int getItemsCount() {
        synchronized (mLock) {
            // A missing or closed cursor counts as empty. Because of this, getItemAt returns null
            // instead of reading from a closed cursor.
            return mDisplayedData != null && !mDisplayedData.isClosed() ? mDisplayedData.getCount() : 0;
        }
    }

    @Override
    public DataType getItemAt(int position) {
        Preconditions.checkArgument(position >= 0, "Position must not be negative. Value: " + position);
        synchronized (mLock) {
            // Positions past the end return null rather than throwing. The nested lock on mLock is
            // allowed because Java monitors are reentrant.
            if (position >= getItemsCount()) {
                return null;
            }
            return constructDataObject(mDisplayedData, position);
        }
    }

    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    @Override
    public void clean() {
        synchronized (mLock) {
            // After clean the resolver is null, so a later filter pass hands null to
            // provideFullDataSet or provideFilteredDataSet.
            mIsDestroyed = true;
            if (mDisplayedData != null && !mDisplayedData.isClosed()) {
                mDisplayedData.close();
            }
            mDisplayedData = null;
            mContentResolver = null;
        }
    }

    /**
     * Construct a data model object based on the current Cursor.  Implementations should Cursor.move() the
     * Cursor instance properly to construct the data object at the desired position.
     *
     * @param cursor   - A Cursor containing the data from which to construct an object
     * @param position - The position in the Cursor that should be used to construct the object
     * @return - A DataType object for the specified position
     */
    protected abstract DataType constructDataObject(Cursor cursor, int position);

    @Override
    protected void swapData(Cursor data) {
        synchronized (mLock) {
            // The previous cursor is closed before it is replaced, so callers must not keep using
            // a cursor once new data is swapped in.
            if (mIsDestroyed) {
                if (data != null) {
                    data.close();
                }
                return;
            }
            if (mDisplayedData != null) {
                mDisplayedData.close();
            }
            mDisplayedData = data;
        }
    }

    @Override
    protected Cursor getFullResults() {
        return provideFullDataSet(mContentResolver);
    }

    @Override
    protected Cursor getFilteredResults(String query) {
        return provideFilteredDataSet(mContentResolver, query);
    }

    protected abstract Cursor provideFullDataSet(ContentResolver contentResolver);

    protected abstract Cursor provideFilteredDataSet(ContentResolver contentResolver, String criteria);
}
