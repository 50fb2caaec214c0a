// Stand-in for the MultiStateView library 1.x (com.kennyc.view), which no registry serves.
package com.kennyc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame that shows one of four views: the content (the children given in the layout), a loading
 * view, an empty view or an error view. The other three come from layouts, named by the attributes
 * msv_loadingView, msv_emptyView and msv_errorView or set with setViewForState; the first state
 * shown is msv_viewState (content by default).
 */
public class MultiStateView extends FrameLayout {

    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;

    private static final long FADE_DURATION_MS = 200L;

    private final SparseArray<View> mStateViews = new SparseArray<>();
    private int mViewState;
    private boolean mAnimateLayoutChanges;

    public MultiStateView(Context context) {
        this(context, null);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int initialState = VIEW_STATE_CONTENT;
        if (attrs != null) {
            // Read by name, so the attributes work in any namespace the layout declares them in.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                final String name = attrs.getAttributeName(i);
                if ("msv_loadingView".equals(name)) {
                    inflateStateView(attrs.getAttributeResourceValue(i, 0), VIEW_STATE_LOADING);
                } else if ("msv_emptyView".equals(name)) {
                    inflateStateView(attrs.getAttributeResourceValue(i, 0), VIEW_STATE_EMPTY);
                } else if ("msv_errorView".equals(name)) {
                    inflateStateView(attrs.getAttributeResourceValue(i, 0), VIEW_STATE_ERROR);
                } else if ("msv_viewState".equals(name)) {
                    initialState = attrs.getAttributeIntValue(i, VIEW_STATE_CONTENT);
                }
            }
        }
        mViewState = initialState;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children other than the state views make up the content.
        if (!isStateView(child)) {
            child.setVisibility(mViewState == VIEW_STATE_CONTENT ? View.VISIBLE : View.GONE);
            if (mStateViews.get(VIEW_STATE_CONTENT) == null) {
                mStateViews.put(VIEW_STATE_CONTENT, child);
            }
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setViewState(mViewState);
    }

    public int getViewState() {
        return mViewState;
    }

    /** With true, the view of a newly set state fades in. */
    public void setAnimateLayoutChanges(boolean animate) {
        mAnimateLayoutChanges = animate;
    }

    public void setViewState(int state) {
        final boolean changed = state != mViewState;
        mViewState = state;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final boolean shown = isStateView(child) ? child == mStateViews.get(state) : state == VIEW_STATE_CONTENT;
            child.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (shown && changed && mAnimateLayoutChanges) {
                child.setAlpha(0f);
                child.animate().alpha(1f).setDuration(FADE_DURATION_MS).start();
            }
        }
    }

    /** Inflates the layout as the view of the state, in place of any earlier one. */
    public void setViewForState(int layoutRes, int state) {
        inflateStateView(layoutRes, state);
        setViewState(mViewState);
    }

    /** The view of the state, or null when none was set. */
    public View getView(int state) {
        return mStateViews.get(state);
    }

    private void inflateStateView(int layoutRes, int state) {
        if (layoutRes == 0) {
            return;
        }
        final View old = mStateViews.get(state);
        if (old != null) {
            removeView(old);
        }
        final View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        mStateViews.put(state, view);
        view.setVisibility(state == mViewState ? View.VISIBLE : View.GONE);
        super.addView(view, -1, view.getLayoutParams());
    }

    private boolean isStateView(View view) {
        for (int i = 0; i < mStateViews.size(); i++) {
            if (mStateViews.keyAt(i) != VIEW_STATE_CONTENT && mStateViews.valueAt(i) == view) {
                return true;
            }
        }
        return false;
    }
}
