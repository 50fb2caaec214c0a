/*
 * Base RecyclerView adapter that wraps each item layout in a shared template, tracks bound view
 * holders by position, and manages single-item selection highlighting and click routing. Items
 * come from a pluggable data provider, and subclasses create and bind holders through three
 * abstract hooks. A tap starts at the holder's selector view. The holder marks itself selected and
 * calls the adapter. The adapter checks the optional ClickAllowed gate, refreshes selection across
 * all tracked holders, and forwards the click to the user listener, which is wrapped in an
 * exception-catching decorator. Each notify method must run on the main thread and reposts itself
 * when it does not; afterwards it re-applies the current listeners to the tracked holders, and
 * detaching from a RecyclerView clears the holders and both listeners.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.ThreadExecutors;

import java.lang.ref.WeakReference;

public abstract class AbstractRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder> extends RecyclerView.Adapter<VH> implements OnRecyclerItemClickListener {

    private static final String TAG = "AbstractRecyclerAdapter";
    /**
     * Holders keyed by the position they were last bound to; onBindViewHolder adds to it, the
     * selection and listener loops walk it, and cleanup empties it. A holder re-bound elsewhere is
     * stored under the new key too, so selection matching uses getAdapterPosition rather than the
     * key.
     */
    protected SparseArrayCompat<VH> mViewHolders;
    private OnRecyclerItemClickListener mClickListener;
    private OnRecyclerItemLongClickListener mLongClickListener;
    /**
     * -1 means no selection; the value only counts while mKeepSelection is true, as
     * getSelectedIndex shows.
     */
    private int mSelectedIndex = -1;
    private boolean mKeepSelection;
    protected ISimpleDataProvider<DataType> mDataProvider;
    /**
     * Indexed by view type: onCreateViewHolder inflates mLayoutIds[viewType], so every view type
     * returned by getItemViewType must be a valid index into this array.
     */
    private int[] mLayoutIds;

    /**
     * Allow additional validation of clicks. Mainly for override by subclasses.
     */
    protected ClickAllowed mClickAllowed = null;

    /**
     * A null provider is allowed; getItemCount then reports 0 until setDataProvider supplies one.
     */
    public AbstractRecyclerAdapter(ISimpleDataProvider<DataType> dataProvider, @LayoutRes int... itemLayoutIds) {
        super();
        mLayoutIds = itemLayoutIds;
        mViewHolders = new SparseArrayCompat<>();
        mDataProvider = dataProvider;
    }

    public AbstractRecyclerAdapter(@LayoutRes int itemLayoutId) {
        this(new int[]{itemLayoutId});
    }

    public AbstractRecyclerAdapter(@LayoutRes int... itemLayoutIds) {
        this(null, itemLayoutIds);
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout becomes the first child of the template's container, which is where
        // AbstractViewHolder's constructor looks for its selector view.
        View itemTemplate = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_template, parent, false);
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutIds[viewType], parent, false);
        ViewGroup content = (ViewGroup) itemTemplate.findViewById(R.id.recycler_item_container);
        content.addView(layout, 0);
        // viewType is passed although the hook calls it layoutId; it is the index into mLayoutIds,
        // not a layout resource id.
        VH holder = provideNewViewHolder(itemTemplate, viewType);
        if(holder.hasDivider()) {
            itemTemplate.setBackgroundColor(parent.getContext().getResources().getColor(R.color.gray_lighter));
        } else {
            itemTemplate.setBackgroundColor(Color.TRANSPARENT);
        }
        if (!holder.hasBackground()) {
            content.setBackgroundColor(Color.TRANSPARENT);
        }
        // isClickable and isLongClickable test the holder's listener references, which are
        // assigned only on the lines below, so for a fresh holder this is normally false;
        // onBindViewHolder repeats the computation once the listeners are in place.
        boolean hasSelector = (holder.isClickable() || holder.isLongClickable());
        hasSelector = hasSelector && (mClickListener != null || mLongClickListener != null);
        holder.setKeepSelection(mKeepSelection);
        holder.setHasSelector(hasSelector);
        holder.setOnClickListener(mClickListener == null ? null : this);
        holder.setOnLongClickListener(mLongClickListener);
        onNewViewHolderReady(holder, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binding sets the selection flag for every position, so a recycled holder that showed the
        // selected row is cleared when reused for another row.
        if(mKeepSelection && position == mSelectedIndex) {
            holder.setSelected(true);
        } else {
            holder.setSelected(false);
        }
        mViewHolders.put(position, holder);
        onUpdateNeeded(holder, position);

        boolean hasSelector = (holder.isClickable() || holder.isLongClickable());
        hasSelector = hasSelector && (mClickListener != null || mLongClickListener != null);
        holder.setHasSelector(hasSelector);
    }

    @Override
    public void onItemClick(View v, int index) {
        // Reached through the holder, which registers this adapter as its click listener; index is
        // the holder's adapter position.
        if (mClickAllowed == null || mClickAllowed.isClickAllowed(v, index)) {

            // Without keep-selection the index goes back to -1, so the refresh below clears the
            // highlight the holder set on click.
            if (mKeepSelection) {
                mSelectedIndex = index;
            } else {
                mSelectedIndex = -1;
            }
            updateSelectionForViewHolders(mSelectedIndex);

            // mClickListener holds the decorated listener, so an exception it throws is reported
            // and shown as a toast instead of propagating.
            if (mClickListener != null) {
                mClickListener.onItemClick(v, index);
            }

        } else {
            Log.d(TAG, "Click not allowed.");
            // The holder already marked itself selected in onClick, so a vetoed click re-applies
            // the stored index to undo that highlight.
            updateSelectionForViewHolders(mSelectedIndex);
        }
    }

    private void updateSelectionForViewHolders(int selectedIndex) {
        int count = mViewHolders.size();
        for(int i = 0; i < count; i++) {
            VH holder = mViewHolders.get(mViewHolders.keyAt(i));
            // Only with keep-selection on and a matching current position is a holder selected;
            // with index 2, the holder now at position 2 is highlighted and every other tracked
            // holder is cleared.
            if(!mKeepSelection || holder.getAdapterPosition() != selectedIndex) {
                holder.setSelected(false);
            } else {
                holder.setSelected(true);
            }
        }
    }

    /**
     * The index is stored even while keep-selection is off; nothing is highlighted then, but
     * turning keep-selection on later highlights it.
     */
    public final void setSelectedIndex(int index) {
        mSelectedIndex = index;
        updateSelectionForViewHolders(mSelectedIndex);
    }

    public int getSelectedIndex() {
        if(!mKeepSelection) {
            return -1;
        }
        return mSelectedIndex;
    }

    public final boolean getKeepSelection() {
        return mKeepSelection;
    }

    /**
     * Only a real change does anything: each tracked holder switches its colors, turning it off
     * drops the stored index, and the final refresh highlights the stored index when turning it
     * on. Holders created later get the flag in onCreateViewHolder.
     */
    public final void setKeepSelection(boolean keepSelection) {
        if(mKeepSelection != keepSelection) {
            mKeepSelection = keepSelection;
            int count = mViewHolders.size();
            for(int i = 0; i < count; i++) {
                AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
                holder.setKeepSelection(keepSelection);
            }
            if(!mKeepSelection) {
                mSelectedIndex = -1;
            }
            updateSelectionForViewHolders(mSelectedIndex);
        }
    }

    public final ISimpleDataProvider<DataType> getDataProvider(){
        return mDataProvider;
    }

    /**
     * Replacing the provider triggers a full refresh, which also re-applies the click listeners.
     */
    public final void setDataProvider (ISimpleDataProvider<DataType> aDv) {
        mDataProvider = aDv;
        notifyDataChanged();
    }

    @SuppressWarnings("unchecked")
    public final IFilterableDataProvider<DataType> getAdvancedDataProvider() {
        if (mDataProvider instanceof IFilterableDataProvider) {
            return (IFilterableDataProvider<DataType>)mDataProvider;
        }
        return null;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // cleanup drops both listeners, so an adapter that is attached again needs its listeners
        // set again.
        super.onDetachedFromRecyclerView(recyclerView);
        cleanup();
    }

    @Override
    public int getItemCount() {
        return getDataProvider() == null ? 0 : getDataProvider().getItemsCount();
    }

    /**
     * Out-of-range indices are reported through CrashInDebug and yield null; with 3 items, index 3
     * reports the range [0, 2], and with no items the range reads [0, -1].
     */
    protected DataType getItemAt(int index) {
        final int count = getItemCount();
        if(count > index && index >= 0) {
            return mDataProvider.getItemAt(index);
        } else {
            CrashInDebug.with(TAG, "The position ["+index+"] is out of bounds [0, "+(count-1)+"]. Cannot get item.");
        }
        return null;
    }

    /**
     * Returns missing for a null provider, a negative or too-large index, or a null item; only the
     * two index cases are reported through CrashInDebug.
     */
    public Optional<DataType> tryGetItemAt(int index) {
        if(mDataProvider == null) {
            return Optional.missing();
        }
        if(index < 0) {
            CrashInDebug.with(TAG, "Position: " + index);
            return Optional.missing();
        }
        if(index >= mDataProvider.getItemsCount()) {
            CrashInDebug.with(TAG, "Position: " + index + " Item count: " + mDataProvider.getItemsCount());
            return Optional.missing();
        }

        DataType item = mDataProvider.getItemAt(index);
        return Optional.fromNullable(item);
    }

    /** This is called to reset potentially invalid listener data. */
    public void cleanup() {
        mViewHolders.clear();
        mClickListener = null;
        mLongClickListener = null;
    }

    public void setOnItemClickListener(OnRecyclerItemClickListener listener) {
        // decorate leaves an already decorated listener unchanged, so re-applying the stored
        // listener through resetClickListeners does not wrap it twice.
        mClickListener = decorate(listener);
        // Testing the raw argument gives the same result as testing the field, because decorate
        // maps null to null.
        boolean hasSelector = (listener != null || mLongClickListener != null);
        for(int i = 0; i < mViewHolders.size(); i++) {
            AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
            holder.setHasSelector((holder.isClickable() || holder.isLongClickable()) && hasSelector);
            // Each holder gets the adapter itself rather than the user listener, so taps pass
            // through onItemClick for the gate and the selection handling.
            holder.setOnClickListener(holder.isClickable() ? this : null);
        }
    }

    public void setOnItemLongClickListener(OnRecyclerItemLongClickListener listener){
        mLongClickListener = decorate(listener);
        boolean hasSelector = (mClickListener != null || listener != null);
        for(int i = 0; i < mViewHolders.size(); i++) {
            AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
            holder.setHasSelector((holder.isClickable() || holder.isLongClickable()) && hasSelector);
            // Long clicks go straight to the decorated listener, bypassing ClickAllowed and the
            // selection update.
            holder.setOnLongClickListener(holder.isLongClickable() ? mLongClickListener : null);
        }
    }

    /**
     * Re-applies the current listeners and selector state to every tracked holder; each notify
     * method calls it after informing RecyclerView.
     */
    private void resetClickListeners() {
        setOnItemClickListener(mClickListener);
        setOnItemLongClickListener(mLongClickListener);
    }

    public void notifyDataChanged() {
        // Off the main thread, the same call is reposted to the foreground executor and this call
        // returns at once, so the notification happens later; every notify method below follows
        // this pattern.
        if(!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(this::notifyDataChanged);
            return;
        }
        notifyDataSetChanged();
        resetClickListeners();
    }

    public void notifyDataInserted(final int position) {
        if(!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataInserted(position));
            return;
        }
        notifyItemInserted(position);
        resetClickListeners();
    }

    public void notifyDataInserted(final int positionStart, final int itemCount) {
        if(!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataInserted(positionStart, itemCount));
            return;
        }
        notifyItemRangeInserted(positionStart, itemCount);
        resetClickListeners();
    }

    public void notifyDataRemoved(final int position){
        if(!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataRemoved(position));
            return;
        }
        notifyItemRemoved(position);
        resetClickListeners();
    }

    public void notifyDataRemoved(final int positionStart, final int itemCount) {
        if(!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataRemoved(positionStart, itemCount));
            return;
        }
        notifyItemRangeRemoved(positionStart, itemCount);
        resetClickListeners();
    }

    public void notifyDataChanged(final int position) {
        if(!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataChanged(position));
            return;
        }
        notifyItemChanged(position);
        resetClickListeners();
    }

    public void notifyDataChanged(final int positionStart, final int itemCount) {
        if(!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataChanged(positionStart, itemCount));
            return;
        }
        notifyItemRangeChanged(positionStart, itemCount);
        resetClickListeners();
    }

    public void notifyDataChanged(final int position, final Object payload) {
        if(!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataChanged(position, payload));
            return;
        }
        notifyItemChanged(position, payload);
        resetClickListeners();
    }

    public void notifyDataMoved(final int fromPosition, final int toPosition) {
        if(!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataMoved(fromPosition, toPosition));
            return;
        }
        notifyItemMoved(fromPosition, toPosition);
        resetClickListeners();
    }

    //////--- Decorators for click/long-click listeners -------------------------------------------

    private OnRecyclerItemClickListener decorate(OnRecyclerItemClickListener aListener) {
        // Null stays null, so clearing a listener also turns off the selector.
        if(aListener == null) {
            return null;
        }
        if(aListener instanceof ClickDecorator) {
            return aListener;
        } else {
            return new ClickDecorator(aListener);
        }
    }

    private OnRecyclerItemLongClickListener decorate(OnRecyclerItemLongClickListener aListener) {
        if(aListener == null) {
            return null;
        }
        if(aListener instanceof LongClickDecorator) {
            return aListener;
        } else {
            return new LongClickDecorator(aListener);
        }
    }

    /**
     * Wraps a click listener so that any Exception it throws is reported via CrashInDebug and
     * shown as a long toast instead of propagating.
     */
    private static class ClickDecorator implements OnRecyclerItemClickListener {
        private final OnRecyclerItemClickListener mInnerListener;

        ClickDecorator(OnRecyclerItemClickListener aInnerListener) {
            mInnerListener = aInnerListener;
        }

        @Override
        public void onItemClick(View view, int position) {
            try {
                mInnerListener.onItemClick(view, position);
            } catch (Exception e) {
                CrashInDebug.with(TAG, e);
                Toast.makeText(view.getContext(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Works like ClickDecorator but catches Throwable, so Errors thrown by the long-click listener
     * are caught as well.
     */
    private static class LongClickDecorator implements OnRecyclerItemLongClickListener {
        private final OnRecyclerItemLongClickListener mInnerListener;

        LongClickDecorator(OnRecyclerItemLongClickListener aInnerListener) {
            mInnerListener = aInnerListener;
        }

        @Override
        public void onItemLongClick(View view, int position) {
            try {
                mInnerListener.onItemLongClick(view, position);
            } catch (Throwable e) {
                CrashInDebug.with(TAG, e);
                Toast.makeText(view.getContext(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
            }
        }
    }

    /* Additional validation to allow or disallow click events. */
    public static interface ClickAllowed {
        /**
         * Returning false stops the tap from reaching the click listener and restores the previous
         * selection; long clicks are not checked.
         */
        public boolean isClickAllowed(View aView, int aViewPos);
    }

    public void setClickAllowedListener(ClickAllowed aClickAllowed) {
        mClickAllowed = aClickAllowed;
    }

    /**
     * itemView is the template root built in onCreateViewHolder, which the holder constructor
     * depends on; layoutId carries the view type.
     */
    protected abstract VH provideNewViewHolder(View itemView, int layoutId);

    /**
     * Called once per new holder after its listeners and selector are set up; aPos carries the
     * view type, not an adapter position.
     */
    protected abstract void onNewViewHolderReady(VH aViewHolder, int aPos);

    /**
     * Called on every bind after the selection flag is applied and before the selector is
     * recomputed.
     */
    protected abstract void onUpdateNeeded(VH vh, int position);


    /**
     * Splits an item into the template root and a selector view; the selector view takes the taps
     * and shows either the selector drawable, a flat selection color or the default background.
     */
    public static abstract class AbstractViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private static final int DEFAULT_BACK = 0xFFF6F6F6;
        private static final int DEFAULT_FORE = 0xFF202020;

        private View mSelectorView;
        private View mContent;
        private WeakReference<Drawable> mBackgroundSelector;
        private WeakReference<OnRecyclerItemClickListener> mClickListener;
        private WeakReference<OnRecyclerItemLongClickListener> mLongClickListener;
        private boolean mKeepSelection;
        private boolean mIsSelected;
        private boolean mHasSelector;
        private int mTextColor = DEFAULT_FORE;
        private int mSelectorBack = DEFAULT_BACK;
        /**
         * Expects the template from onCreateViewHolder: at most one child under itemView, and a
         * recycler_item_container whose first child becomes the selector view; a non-ViewGroup
         * itemView fails at the cast below.
         */
        protected AbstractViewHolder(View itemView) {
            super(itemView);
            if(itemView instanceof ViewGroup) {
                int count = ((ViewGroup)itemView).getChildCount();
                if(count > 1) {
                    throw new IllegalArgumentException("itemView must be in a single container");
                }
            }
            ViewGroup content = (ViewGroup) itemView.findViewById(R.id.recycler_item_container);
            mSelectorView = content.getChildAt(0);
            mContent = ((ViewGroup) itemView).getChildAt(0);
            // The drawable is held weakly and rebuilt in setHasSelector if it has been collected.
            mBackgroundSelector = new WeakReference<Drawable>(createBackgroundSelector());
        }

        private Drawable createBackgroundSelector() {
            // Combines transparent with the configured selection color; the OR with 0xFF000000
            // sets the alpha byte so the color is opaque, e.g. 0x003366CC becomes 0xFF3366CC.
            // Bounds come from the selector view's background, else from the item view's.
            return Coloring.createBackgroundDrawable(
                    Color.TRANSPARENT,
                    Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorSelection)) | 0xFF000000,
                    mSelectorView.getBackground() == null
                            ? itemView.getBackground().getBounds()
                            : mSelectorView.getBackground().getBounds()
            );
        }

        /**
         * Acts only on a change. Turning it off clears the selection and restores the default
         * colors; turning it on loads the selection color and a contrasting text color. Either way
         * the view is redrawn.
         */
        public void setKeepSelection(boolean keepSelection) {
            if(mKeepSelection && !keepSelection) {
                mIsSelected = false;
                mKeepSelection = false;
                mSelectorBack = DEFAULT_BACK;
                mTextColor = DEFAULT_FORE;
                updateSelection();
            } else if(!mKeepSelection && keepSelection) {
                mSelectorBack = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorSelection)) | 0xFF000000;
                mTextColor = Coloring.getContrastColor(mSelectorBack);
                mKeepSelection = true;
                updateSelection();
            }
        }

        /**
         * Also acts only on a change. Turning it off detaches the tap handlers and paints the
         * default background unless a kept selection is showing. Turning it on installs the
         * selector drawable unless the item is selected, then attaches this holder as tap handler.
         * The flag and clickability are stored on every call.
         */
        public void setHasSelector(boolean hasSelector) {
            if(mHasSelector && !hasSelector) {
                mSelectorView.setOnClickListener(null);
                mSelectorView.setOnLongClickListener(null);
                if(!mKeepSelection || !mIsSelected) {
                    mSelectorView.setBackgroundColor(DEFAULT_BACK);
                }
            } else if(!mHasSelector && hasSelector) {
                if(!mKeepSelection || !mIsSelected) {
                    Drawable selector = mBackgroundSelector.get();
                    if(selector == null) {
                        selector = createBackgroundSelector();
                        mBackgroundSelector = new WeakReference<Drawable>(selector);
                    }
                    mSelectorView.setBackground(selector);
                }
                mSelectorView.setOnClickListener(this);
                mSelectorView.setOnLongClickListener(this);
            }
            mHasSelector = hasSelector;
            mSelectorView.setClickable(hasSelector);
        }

        private void updateSelection() {
            recolorBackground();
            recolorTexts(mSelectorView);
        }

        /**
         * In the unselected case, inverting the flag and passing the original value back forces
         * setHasSelector through a transition branch; with mHasSelector true it becomes false, and
         * setHasSelector(true) re-installs the selector drawable and handlers.
         */
        private void recolorBackground() {
            if(mKeepSelection && mIsSelected) {
                mSelectorView.setBackgroundColor(mSelectorBack);
            } else {
                // Flip the flag so that setHasSelector re-applies the current selector state
                mHasSelector = !mHasSelector;
                setHasSelector(!mHasSelector);
            }
        }

        /**
         * Walks the selector view's subtree; a view tagged NO_RECOLOR is skipped with all its
         * children, and every other TextView gets the selection text color only while a kept
         * selection shows, else the default.
         */
        private void recolorTexts(View view) {
            if("NO_RECOLOR".equals(view.getTag())) {
                if(ClientConfig.get().isDebugMode()) {
                    Log.d(this.getClass().getName(), "No-coloring tag set for " + view.toString());
                }
                return;
            }

            if(view instanceof TextView) {
                if(mKeepSelection && mIsSelected) {
                    ((TextView) view).setTextColor(mTextColor);
                } else {
                    ((TextView) view).setTextColor(DEFAULT_FORE);
                }
            } else if(view instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) view;
                int count = parent.getChildCount();
                for(int i = 0; i < count; i++) {
                    recolorTexts(parent.getChildAt(i));
                }
            }
        }

        public void setSelected(boolean selected) {
            // Does nothing when unchanged, so repeated calls from binding and selection refreshes
            // do not redraw.
            if(mIsSelected != selected) {
                mIsSelected = selected;
                updateSelection();
            }
        }

        public boolean isClickable() {
            // Tests the reference wrapper, not its target, so this is true once setOnClickListener
            // has run, even with null.
            return mClickListener != null;
        }

        public boolean isLongClickable() {
            return mLongClickListener != null;
        }
        
        protected void setOnClickListener(OnRecyclerItemClickListener listener) {
            // Held weakly, so the holder does not keep the listener reachable; once it is
            // collected, taps are not forwarded.
            mClickListener = new WeakReference<>(listener);
        }

        protected void setOnLongClickListener(OnRecyclerItemLongClickListener listener) {
            mLongClickListener = new WeakReference<>(listener);
        }

        @Override
        public void onClick(View v) {
            // Selection is set before forwarding, so the highlight shows even if the adapter then
            // vetoes the tap and reverts it; a holder with no position (-1) forwards nothing.
            setSelected(true);
            if(mClickListener != null && mClickListener.get() != null && getAdapterPosition() > -1) {
                mClickListener.get().onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true only when the event was delivered, so otherwise the long press is
            // reported as not handled.
            if(mLongClickListener != null && mLongClickListener.get() != null && getAdapterPosition() > -1) {
                mLongClickListener.get().onItemLongClick(v, getAdapterPosition());
                return true;
            }
            return false;
        }

        public View getContent() {
            // itemView's single child, captured in the constructor, as distinct from the selector
            // view taken from the container.
            return mContent;
        }

        /**
         * Override this to give your items a background color
         */
        public boolean hasBackground() { return true; }

        /**
         * Override this to show a divider between items
         */
        public boolean hasDivider() { return true; }
    }
}
