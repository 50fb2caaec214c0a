package com.lanvino.common.uireusable.dataprovider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An abstract base class used for providing filterable {@link List} data sets.  Clients of this data set should use the
 * appropriate <code>getXYZ</code> methods to extract data.
 *
 * In order for this data set to notify its listeners upon a data change, clients must {@link #filterData(CharSequence)}
 * at least once.  After other data changes, clients must call {@link #refilter()} to notify listeners of data changes.
 *
 * Note: The <code>getXYZ</code> methods are synchronized.  Clients must update the data set via the
 * <code>provideXYZ</code> methods.
 *
 * @param <DataType> - The type of the object being displayed
 */
public abstract class AbstractFilterableListDataProvider<DataType> extends AbstractFilterableDataProvider<DataType, List<DataType>> {

	/**
	 * Reads and swaps also hold mLock, so a count and the items read under the same lock stay
	 * consistent.
	 */
	protected final List<DataType> mDisplayedData = Collections.synchronizedList(new ArrayList<DataType>());

	@Override
	public int getItemsCount() {
		synchronized (mLock) {
			return mDisplayedData.size();
		}
	}

	@Override
	public DataType getItemAt(int position) {
		synchronized (mLock) {
			// Unlike the cursor variant, an out-of-range position throws IndexOutOfBoundsException
			// here.
			return mDisplayedData.get(position);
		}
	}

	@Override
	public boolean isDestroyed() {
		// This provider never reports itself destroyed. clean only empties the list, so another
		// filterData call refills it.
		return false;
	}

	@Override
	public void clean() {
		synchronized (mLock) {
			mDisplayedData.clear();
		}
	}

	@Override
	protected void swapData(List<DataType> data) {
		synchronized (mLock) {
			// Null data leaves the list empty. Otherwise the items are copied into the displayed
			// list.
			mDisplayedData.clear();
			if (data != null) {
				mDisplayedData.addAll(data);
			}
		}
	}

	@Override
	protected List<DataType> getFullResults() {
		return provideFullDataSet();
	}

	@Override
	protected List<DataType> getFilteredResults(String constraint) {
		// The filtered result is always computed from a freshly provided full set, never from the
		// currently displayed items.
		List<DataType> fullSet = provideFullDataSet();
		return provideFilteredDataSet(fullSet, constraint);
	}

	/**
	 * Provide the full data set of items.  This data set is used to filter the results by the client.
	 * 
	 * @return - Full List<T> of items that can be filtered
	 */
	protected abstract List<DataType> provideFullDataSet();

	/**
	 * Filter the results based on the given filter critera.  The implementer should question every object in
	 * the data set to determine whether it should be included in the filtered result set.
	 */
	protected abstract List<DataType> provideFilteredDataSet(List<DataType> source, String criteria);
}
