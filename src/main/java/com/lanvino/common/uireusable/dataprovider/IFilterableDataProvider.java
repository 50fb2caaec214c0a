/*
 * Contract for a data provider that filters by text, can reapply its filter, and notifies weakly
 * attached listeners when loading starts and ends.
 */
package com.lanvino.common.uireusable.dataprovider;

public interface IFilterableDataProvider<DataType> extends ISimpleDataProvider<DataType>{
    void filterData(CharSequence filterValue);

    void refilter();

    boolean isDataLoading();

    boolean isEmpty();

    void attachWeakListener(DataProviderListener listener);

    void detachWeakListener(DataProviderListener listener);

    boolean isDestroyed();

    String getSearchQuery();

    interface DataProviderListener {
        void onDataLoading();
        void onDataLoaded(boolean isDataLoaded);
    }
}
