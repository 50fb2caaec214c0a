package com.lanvino.common.uireusable

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.util.Log

/**
 * A LinearLayoutManager for lists whose data provider can change under the adapter before the
 * adapter is told: RecyclerView then throws IndexOutOfBoundsException ("Inconsistency detected")
 * while laying out. Such a layout pass is logged and skipped; the pending notify lays the list
 * out again. Predictive animations, which make the inconsistency likelier, are off.
 */
class PatchedLinearLayoutManager @JvmOverloads constructor(
    context: Context?,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.w(TAG, "Layout skipped, adapter out of step with its data: ${e.message}")
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean = false

    private companion object {
        const val TAG = "PatchedLinearLayoutManager"
    }
}
