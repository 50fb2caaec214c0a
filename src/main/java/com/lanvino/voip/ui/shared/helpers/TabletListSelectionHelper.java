/*
 * Auto-selects one row of a selectable recycler list by posting a simulated tap to the main
 * thread. If the row's view holder is not available yet, it retries. updateSelection picks the
 * target and hands it to select, which allows up to five attempts. A restored-details flag read by
 * checkForFlags suppresses auto-selection, and destroy cancels any pending attempt.
 */
package com.lanvino.voip.ui.shared.helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.util.Log;

public class TabletListSelectionHelper {

	public static final String TAG = "TabletListSelectionHelper";

	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Stays true until checkForFlags sees a bundle whose flag is false or missing.
	 */
	private boolean mDoNotSelect;

	public void checkForFlags(Bundle bundle) {
		if(bundle != null) {
			mDoNotSelect = bundle.getBoolean("DETAILS_SCREEN_RESTORED", false);
		}
	}

	public void updateSelection(RecyclerView recyclerView, AbstractMultiSelectRecyclerAdapter adapter, OnRecyclerItemClickListener listener) {
		if(mDoNotSelect) {
			return;
		}

		boolean adapterReady = adapter != null && listener != null;
		boolean adapterIsSelectable = adapterReady && adapter.isSelectable();
		boolean hasItems = adapterReady && adapter.getDataProvider() != null && adapter.getDataProvider().getItemsCount() > 0;

		if(adapterReady && adapterIsSelectable && hasItems) {
			// -1 means nothing is selected, so the first row is used: selected index 3 gives 3,
			// while -1 gives 0.
			int currentIndex = adapter.getSelectedIndex() != -1 ? adapter.getSelectedIndex() : 0;
			select(recyclerView, adapter, listener, currentIndex, 0);
		}
	}

	public void select(RecyclerView recyclerView, AbstractMultiSelectRecyclerAdapter adapter, OnRecyclerItemClickListener listener, int position, int attemptCount) {
		// Attempts 0 to 4 run; the fifth retry logs and gives up.
		if(attemptCount >= 5) {
			Log.fail(TAG, "ViewHolder wasn't found, item isn't selected");
			return;
		}

		// Drops any earlier pending attempt so only the latest request can select.
		mHandler.removeCallbacksAndMessages(null);

		// selecting item in main thread
		mHandler.post(() -> {
			int itemsCount = adapter.getItemCount();

			// should update selection only if adapter has data
			if(position >= 0 && position < itemsCount) {
				// trying to get target view to simulate click
				RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);

				// if view isn't from view holder cache it should be synchronized and after that attempt to select
				if(holder != null) {
					listener.onItemClick(holder.itemView, position);
					adapter.selectByIndex(position);
				} else {
					// Reposting gives the list another main-loop pass to lay out the row before
					// trying again.
					select(recyclerView, adapter, listener, position, attemptCount + 1);
				}
			}
		});
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
