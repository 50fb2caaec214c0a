/*
 * Loads list data through an Android Filter and tells weakly attached listeners when loading
 * starts and ends. filterData sets the loading flag, announces onDataLoading and passes the query
 * to the Filter. performFiltering records the query and fetches filtered or full results from the
 * subclass. publishResults hands them to swapData, clears the flag and announces onDataLoaded with
 * whether the set is empty. Subclasses own the displayed data.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

public abstract class AbstractFilterableDataProvider<DataType, BackingType>
    implements IFilterableDataProvider<DataType> {
    private static final String TAG = "AbstractFilterableDataProvider";

    /**
     * Shared with subclasses, which guard their displayed data with it when counting, reading and
     * swapping.
     */
    protected final Object mLock = new Object();

    protected boolean mDataLoading;
    private SyncObservableDelegate<DataProviderListener> mObservers = new SyncObservableDelegate<>();
    /**
     * Last constraint seen by the filter, or "" for a null or empty one, so refilter can repeat
     * it.
     */
    private String mSearchQuery = "";
    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            BackingType backingData;

            // A null or empty constraint loads the whole set: "" calls getFullResults, while "an"
            // calls getFilteredResults("an").
            if (!TextUtils.isEmpty(constraint)) {
                mSearchQuery = constraint.toString();
                backingData = getFilteredResults(constraint.toString());
            } else {
                mSearchQuery = "";
                backingData = getFullResults();
            }
            results.values = backingData;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The data is swapped before the flag clears and listeners are told, so isEmpty
            // already reflects the new count.
            swapData((BackingType) results.values);
            mDataLoading = false;
            mObservers.notifyObservers(listener -> {
                listener.onDataLoaded(isEmpty());
            });
        }
    };

    @Override
    public boolean isEmpty() {
        return getItemsCount() == 0;
    }

    @Override
    public boolean isDataLoading() {
        return mDataLoading;
    }

    @Override
    public void attachWeakListener(DataProviderListener listener) {
        mObservers.attachWeakObserver(listener);
    }

    @Override
    public void detachWeakListener(DataProviderListener listener) {
        mObservers.detachObserver(listener);
    }

    @Override
    public void filterData(CharSequence query) {
        mDataLoading = true;
        mObservers.notifyObservers(DataProviderListener::onDataLoading);

        mFilter.filter(query);
    }

    @Override
    public void refilter() {
        // Reapplies the last query so that changes in the source data or subclass settings show
        // up.
        filterData(getSearchQuery());
    }

    public void dumpInfo(String tag) {
        StringBuilder builder = new StringBuilder();
        builder.append("Object instance: ").append(toString());

        builder.append("\nItems inside: ");
        int size = getItemsCount();
        if (size == 0) {
            builder.append("None");
        } else {
            for (int i = 0; i < size; i++) {
                DataType item = getItemAt(i);
                builder.append("\n").append(item);
            }
        }

        Log.d(tag, builder.toString());
    }

    @Override
    public String getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * Swap the data of type BackingType which was possibly provided by the filtering process.
     */
    protected abstract void swapData(BackingType data);

    /**
     * Get the full results for this data set.
     */
    protected abstract BackingType getFullResults();

    /**
     * Get the full results for this data set given the constraint.
     */
    protected abstract BackingType getFilteredResults(String constraint);

    /**
     * Lets subclasses announce a load result outside the filtering path.
     */
    protected void fireOnDataLoaded(final boolean noResults) {
        mObservers.notifyObservers(listener -> listener.onDataLoaded(noResults));
    }
}
