/*
 * Wraps a filterable data provider and turns its loading callbacks into the picker's presenter
 * events. getDataProvider creates the provider once and registers this presenter as its listener.
 * initialize triggers the first refilter, and the provider's onDataLoading and onDataLoaded
 * callbacks update mIsDataLoading and fire DATA_LOADING and DATA_LOADED. onDestroy cleans the
 * provider and drops it, so a later getDataProvider call builds a new one.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.common.util.LogUtils;

public abstract class AbstractAdvancedPickerPresenter<DataType extends IdentifiableChipEntry> extends AbstractPickerPresenter<DataType>
        implements IFilterableDataProvider.DataProviderListener {

    protected IFilterableDataProvider<DataType> mDataProvider;
    /**
     * Set to true before DATA_LOADING is fired, and back to false only after DATA_LOADED is fired,
     * so listeners still see true while they handle DATA_LOADED.
     */
    private boolean mIsDataLoading = false;

    /**
     * Creates the provider lazily on first call and attaches this presenter as its listener only
     * then, so the listener is registered once per provider instance.
     */
    @Override
    public IFilterableDataProvider<DataType> getDataProvider() {
        if (mDataProvider == null) {
            mDataProvider = createDataProvider();
            mDataProvider.attachWeakListener(this);
        }
        return mDataProvider;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDataProvider != null) {
            // Cleans the provider and nulls the field, so a later getDataProvider call creates a
            // new provider and attaches the listener again.
            mDataProvider.clean();
            mDataProvider = null;
        }
    }

    @Override
    public void initialize() {
        // Goes through getDataProvider, so the provider is created here if needed, unlike
        // refilter.
        getDataProvider().refilter();
    }

    @Override
    public void onDataLoaded(boolean isDataEmpty) {
        LogUtils.debug(this, "onDataLoaded(): Data is empty: " + isDataEmpty);

        firePresenterEvent(PickerPresenterEvents.DATA_LOADED, isDataEmpty);
        mIsDataLoading = false;
    }

    @Override
    public void onDataLoading() {
        LogUtils.debug(this, "onDataLoading()");

        mIsDataLoading = true;
        firePresenterEvent(PickerPresenterEvents.DATA_LOADING);
    }

    /**
     * Refilters data provider in case you need to update UI source data
     * */
    public void refilter() {
        // Does nothing before the provider has been created; initialize is what creates it.
        if (mDataProvider != null) {
            mDataProvider.refilter();
        }
    }

    public boolean isDataLoading() {
        return mIsDataLoading;
    }

    protected abstract IFilterableDataProvider<DataType> createDataProvider();
}
