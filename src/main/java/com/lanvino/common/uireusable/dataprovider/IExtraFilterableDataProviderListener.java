package com.lanvino.common.uireusable.dataprovider;

/**
 * Hears a filterable provider load its data and, beyond that, single items being added, removed or
 * changed, so that a list can update just those rows. Positions are boxed so that Kotlin
 * listeners may take them as Int or Int?.
 */
public interface IExtraFilterableDataProviderListener extends IFilterableDataProvider.DataProviderListener {
    void addedItem();

    void removedItem(Integer position);

    void updatedItem(Integer position);
}
