package com.lanvino.common.uireusable.dataprovider;

/**
 * A provider whose list allows removing the item the user acts on.
 */
public interface ISimpleActionDataProvider {
    /**
     * Removes the active item: the one at childPosition within the group at parentPosition (0 for
     * a flat list).
     */
    void removeActiveItem(int parentPosition, int childPosition);
}
