/*
 * Callback for a tap on a recycler item, given its adapter position.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

@FunctionalInterface
public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);
}
