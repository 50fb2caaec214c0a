package com.lanvino.common.uireusable.dataprovider;

/**
 * A list of items that an adapter shows, read by position.
 */
public interface ISimpleDataProvider<DataType> {
    int getItemsCount();

    DataType getItemAt(int position);

    /** Drops the items the provider holds. */
    void clean();
}
