/*
 * Contract for a contact list provider that combines item actions with filtering by text or by
 * buddy availability, weak listener registration, an optional alphabet index and building keys for
 * sending IMs.
 */
package com.lanvino.common.uireusable.dataprovider;

import com.lanvino.common.controller.buddy.BuddyAvailability;

import java.util.ArrayList;

public interface IContactActionDataProvider<DataType> extends ISimpleDataProvider<DataType>, ISimpleActionDataProvider {
    void filterDataProvider(CharSequence filterValue);
    void filterDataProvider(BuddyAvailability buddyAvailabilityMode);
    boolean checkIMAvailableForContact(int position, int listenerId);
    /**
     * Unless overridden, SMS is reported unavailable for every item.
     */
    default boolean checkSMSAvailableForContact(int position, int listenerId) {
        return false;
    }
    void attachWeakListenerV2(IExtraFilterableDataProviderListener listener);
    void detachWeakListenerV2(IExtraFilterableDataProviderListener listener);
    boolean canDeleteActiveItem(int viewId, int adapterPosition);

    /**
     * Both alphabet accessors default to null for a provider that has no index.
     */
    default String[] getAlphabetStrings() { return null; };

    default ArrayList<Integer> getAlphabetPositions() { return null; };

    Integer getErrorDataString();

    String makeKeyForSendIm(int itemType, int itemIndex);

}
