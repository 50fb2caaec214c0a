package com.lanvino.common.uireusable;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.lanvino.common.uiframework.popups.ScreenHolder;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

import java.util.Arrays;

/**
 * Pages of a ViewPager that are screens: each page is a frame the ScreenManager shows a screen
 * into (with this adapter as the screen's holder), and hides it from when the pager drops the
 * page. The page on show is resumed and the others paused (updateScreenStates).
 */
public class ScreenPagerAdapter extends PagerAdapter implements ScreenHolder {

    /** Told after the set of pages changed. */
    public interface OnAdapterUpdateListener {
        void onAdapterUpdated(ScreenPagerAdapter adapter);
    }

    private final ScreenManager mScreenManager;
    private IScreenEnum[] mScreens;
    /** Arguments for the screens shown next (the saved state at first, then those given with new screens). */
    @Nullable
    private Bundle mArgs;
    private final SparseArray<FrameLayout> mPages = new SparseArray<>();
    @Nullable
    private OnAdapterUpdateListener mUpdateListener;

    public ScreenPagerAdapter(ScreenManager screenManager, IScreenEnum[] screens, @Nullable Bundle savedInstanceState) {
        mScreenManager = screenManager;
        mScreens = screens.clone();
        mArgs = savedInstanceState;
    }

    @Override
    public int getCount() {
        return mScreens.length;
    }

    public IScreenEnum getScreenDescriptor(int position) {
        return position >= 0 && position < mScreens.length ? mScreens[position] : null;
    }

    public IScreenEnum[] getScreens() {
        return mScreens.clone();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final FrameLayout page = new FrameLayout(container.getContext());
        page.setId(View.generateViewId());
        page.setTag(R_TAG_DESCRIPTOR, mScreens[position]);
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPages.put(position, page);
        mScreenManager.synchronousShow(mScreens[position], page, this, mArgs);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        final FrameLayout page = (FrameLayout) object;
        hidePage(page);
        container.removeView(page);
        if (mPages.get(position) == page) {
            mPages.remove(position);
        }
    }

    /** A page whose screen was replaced is dropped, so the pager makes it again. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        final Object descriptor = ((View) object).getTag(R_TAG_DESCRIPTOR);
        for (int i = 0; i < mScreens.length; i++) {
            if (mScreens[i] == descriptor && mPages.get(i) == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    /** Shows another screen at the position, in place of the one there. */
    public void putScreen(IScreenEnum screen, int position, @Nullable Bundle args) {
        if (position < 0 || position >= mScreens.length || mScreens[position] == screen) {
            return;
        }
        mScreens[position] = screen;
        mArgs = args;
        notifyDataSetChanged();
    }

    /** Replaces all pages. */
    public void setScreens(IScreenEnum[] screens, @Nullable Bundle args) {
        if (Arrays.equals(mScreens, screens)) {
            return;
        }
        mScreens = screens.clone();
        mArgs = args;
        notifyDataSetChanged();
    }

    /** Resumes the screen of the current page and pauses the others. */
    public void updateScreenStates(int currentPosition) {
        for (int i = 0; i < mPages.size(); i++) {
            final int position = mPages.keyAt(i);
            final IScreenEnum descriptor = getScreenDescriptor(position);
            if (descriptor == null) {
                continue;
            }
            if (position == currentPosition) {
                mScreenManager.resumeScreen(descriptor, false);
            } else {
                mScreenManager.pauseScreen(descriptor, false);
            }
        }
    }

    public void setOnAdapterUpdateListener(@Nullable OnAdapterUpdateListener listener) {
        mUpdateListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mUpdateListener != null) {
            mUpdateListener.onAdapterUpdated(this);
        }
    }

    /** Hides every screen shown in a page; the pages stay empty until the pager makes them again. */
    public void clean() {
        for (int i = 0; i < mPages.size(); i++) {
            hidePage(mPages.valueAt(i));
        }
        mPages.clear();
    }

    private void hidePage(FrameLayout page) {
        final IScreenEnum descriptor = (IScreenEnum) page.getTag(R_TAG_DESCRIPTOR);
        final AbstractScreen<?> screen = descriptor == null ? null : mScreenManager.getScreen(descriptor);
        if (screen != null) {
            mScreenManager.synchronousHide(screen, page);
        }
    }

    /** The page's tag key for its screen descriptor (the ScreenManager uses the plain tag). */
    private static final int R_TAG_DESCRIPTOR = com.lanvino.common.R.id.screen_pager_page_descriptor;
}
