package com.lanvino.common.uireusable.dataprovider;

/**
 * Hears a filterable provider load its data and, beyond that, single items being added, removed or
 * changed, so that a list can update just those rows.
 */
public interface IExtraFilterableDataProviderListener extends IFilterableDataProvider.DataProviderListener {
    void addedItem();

    void removedItem(int position);

    void updatedItem(int position);
}
