package com.lanvino.common.uiframework.lists.recycler;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A recycler adapter whose rows can be selected: one at a time (Single, the selected row is kept
 * highlighted) or several (Multi, each click toggles a row, up to an optional maximum). Selections
 * are kept by the items' unique identifiers (IdentifiableDataItem), or by position for other
 * items, so they survive a change of the list's order and can be saved and restored.
 */
public abstract class AbstractMultiSelectRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends AbstractRecyclerAdapter<DataType, VH> {

    public enum SelectionMode {
        None,
        Single,
        Multi
    }

    private static final String KEY_SELECTION_MODE = "KEY_SELECTION_MODE";
    private static final String KEY_SELECTED_IDS = "KEY_SELECTED_IDS";
    private static final String KEY_SELECTED_INDEX = "KEY_SELECTED_INDEX";

    private SelectionMode mSelectionMode = SelectionMode.None;
    private final Set<String> mSelectedIds = new LinkedHashSet<>();
    /**
     * 0 means no limit.
     */
    private int mMaximumNumberOfSelections = 0;
    private String mMaximumReachedMessage;

    public AbstractMultiSelectRecyclerAdapter(ISimpleDataProvider<DataType> dataProvider, @LayoutRes int... itemLayoutIds) {
        super(dataProvider, itemLayoutIds);
    }

    public AbstractMultiSelectRecyclerAdapter(@LayoutRes int... itemLayoutIds) {
        super(itemLayoutIds);
    }

    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    /**
     * Changing the mode drops the current selection. Single keeps the clicked row highlighted.
     */
    public void setSelectionMode(SelectionMode selectionMode) {
        if (mSelectionMode != selectionMode) {
            mSelectionMode = selectionMode;
            mSelectedIds.clear();
            setKeepSelection(selectionMode == SelectionMode.Single);
            notifyDataChanged();
        }
    }

    public boolean isSelectable() {
        return mSelectionMode != SelectionMode.None;
    }

    public void setMaximumNumberOfSelections(int maximum) {
        mMaximumNumberOfSelections = maximum;
    }

    /**
     * Shown (as a toast) when a click would select more rows than the maximum.
     */
    public String getMaximumReachedMessage() {
        return mMaximumReachedMessage;
    }

    public void setMaximumReachedMessage(String message) {
        mMaximumReachedMessage = message;
    }

    @Override
    public void onItemClick(View v, int index) {
        if (mSelectionMode == SelectionMode.Multi && !isSelected(index) && isMaximumReached()) {
            if (mMaximumReachedMessage != null) {
                Toast.makeText(v.getContext(), mMaximumReachedMessage, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        toggle(index);
        super.onItemClick(v, index);
    }

    /**
     * Selects the row at [index] (in Single mode instead of the selected one).
     */
    public void selectByIndex(int index) {
        if (!isSelectable() || isSelected(index)) {
            return;
        }
        if (mSelectionMode == SelectionMode.Multi && isMaximumReached()) {
            return;
        }
        toggle(index);
    }

    public void deselectById(String id) {
        if (mSelectedIds.remove(id)) {
            notifyDataChanged();
        }
    }

    public void clearSelections() {
        mSelectedIds.clear();
        setSelectedIndex(-1);
        notifyDataChanged();
    }

    public boolean isSelected(int index) {
        return isSelectable() && mSelectedIds.contains(idAt(index));
    }

    /**
     * The identifiers of the selected rows, in the order they were selected.
     */
    public List<String> getSelectedIds() {
        return new ArrayList<>(mSelectedIds);
    }

    public Bundle saveState() {
        final Bundle state = new Bundle(3);
        state.putString(KEY_SELECTION_MODE, mSelectionMode.name());
        state.putStringArrayList(KEY_SELECTED_IDS, getSelectedIdsArrayList());
        state.putInt(KEY_SELECTED_INDEX, getSelectedIndex());
        return state;
    }

    public void restoreState(Bundle state) {
        if (state == null) {
            return;
        }
        final String mode = state.getString(KEY_SELECTION_MODE);
        if (mode != null) {
            setSelectionMode(SelectionMode.valueOf(mode));
        }
        mSelectedIds.clear();
        final ArrayList<String> ids = state.getStringArrayList(KEY_SELECTED_IDS);
        if (ids != null) {
            mSelectedIds.addAll(ids);
        }
        setSelectedIndex(state.getInt(KEY_SELECTED_INDEX, -1));
        notifyDataChanged();
    }

    private ArrayList<String> getSelectedIdsArrayList() {
        return new ArrayList<>(mSelectedIds);
    }

    private boolean isMaximumReached() {
        return mMaximumNumberOfSelections > 0 && mSelectedIds.size() >= mMaximumNumberOfSelections;
    }

    private void toggle(int index) {
        final String id = idAt(index);
        switch (mSelectionMode) {
            case Single:
                mSelectedIds.clear();
                mSelectedIds.add(id);
                setSelectedIndex(index);
                break;
            case Multi:
                if (!mSelectedIds.remove(id)) {
                    mSelectedIds.add(id);
                }
                break;
            default:
                return;
        }
        notifyDataChanged();
    }

    private String idAt(int index) {
        final DataType item = (mDataProvider != null && index >= 0 && index < getItemCount()) ? getItemAt(index) : null;
        if (item instanceof IdentifiableDataItem) {
            return ((IdentifiableDataItem) item).getUniqueIdentifier();
        }
        return String.valueOf(index);
    }
}
