/*
 * Draws an index bar of the adapter's section labels over the right edge of the list and turns
 * touches on it into scrolls. The bar's rectangle is rebuilt from the view size, margin and width
 * in onSizeChanged and draw, and the touch code tests presses against it. onInterceptTouchEvent
 * claims a down press inside the bar, so onTouchEvent gets the whole gesture through
 * handleIndexTouch. Each press or move maps the finger's height to a section with sectionAt, and
 * scrollToSection scrolls to that section's first row. mIndexing and mCurrentSection, set by the
 * touch code, tell draw whether to show the centred preview box and which letter goes in it.
 */
package com.lanvino.common.customelements.internal.views.indexer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with an alphabet index bar along its right edge. The letters are the sections of
 * the adapter when it is a {@link SectionIndexer}; touching or dragging along the bar scrolls to the
 * first row of the touched letter and shows that letter large in a preview box.
 */
public class FastScrollerRecyclerView extends RecyclerView {

    /**
     * Pixels per dp, used for the bar's size, margin and corner radii.
     */
    private final float mDensity;
    /**
     * Pixels per sp, used for both text sizes so that they follow the user's font scale.
     */
    private final float mScaledDensity;

    private boolean mIndexerVisible = true;
    private float mIndexbarWidth;
    private float mIndexbarMargin;
    /**
     * In dp; draw multiplies it by mDensity, which matches what setIndexBarCornerRadius expects.
     */
    private int mIndexBarCornerRadius;
    private int mIndexTextSizeSp = 12;
    private int mPreviewTextSizeSp = 50;
    private final Paint mIndexBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIndexTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPreviewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF mIndexBarRect = new RectF();
    /**
     * The section last scrolled to, or -1 for none; draw also uses it to choose the preview
     * letter.
     */
    private int mCurrentSection = -1;
    /**
     * True from a down press inside the bar until that gesture's up or cancel.
     */
    private boolean mIndexing;

    public FastScrollerRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public FastScrollerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // The default bar is 20dp wide with a 5dp margin, while the setters below take pixels.
        mIndexbarWidth = 20 * mDensity;
        mIndexbarMargin = 5 * mDensity;
        mIndexBarCornerRadius = 5;
        mIndexBarPaint.setColor(Color.BLACK);
        // A see-through bar. setIndexBarColor goes through Paint.setColor, which replaces this
        // alpha with the alpha of the new colour.
        mIndexBarPaint.setAlpha(64);
        mIndexTextPaint.setColor(Color.WHITE);
        mIndexTextPaint.setTextAlign(Paint.Align.CENTER);
        mPreviewPaint.setColor(Color.BLACK);
        mPreviewPaint.setAlpha(96);
        mPreviewTextPaint.setColor(Color.WHITE);
        mPreviewTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAlphabetIndexerVisibility(boolean visible) {
        mIndexerVisible = visible;
        invalidate();
    }

    public boolean getAlphabetIndexerVisibility() {
        return mIndexerVisible;
    }

    /** The number of letters on the index bar (0 when the adapter offers no sections). */
    public int getAlphabetStringSize() {
        return getSections().length;
    }

    public void setIndexTextSize(int sizeSp) {
        mIndexTextSizeSp = sizeSp;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        mIndexTextPaint.setTypeface(typeface);
        mPreviewTextPaint.setTypeface(typeface);
        invalidate();
    }

    public void setIndexBarColor(int color) {
        mIndexBarPaint.setColor(color);
        invalidate();
    }

    public void setIndexBarCornerRadius(int radiusDp) {
        mIndexBarCornerRadius = radiusDp;
        invalidate();
    }

    public void setIndexbarMargin(float marginPx) {
        mIndexbarMargin = marginPx;
        invalidate();
    }

    public void setIndexbarWidth(float widthPx) {
        mIndexbarWidth = widthPx;
        invalidate();
    }

    public void setIndexBarTextColor(int color) {
        mIndexTextPaint.setColor(color);
        invalidate();
    }

    public void setPreviewTextSize(int sizeSp) {
        mPreviewTextSizeSp = sizeSp;
        invalidate();
    }

    public void setPreviewTextColor(int color) {
        mPreviewTextPaint.setColor(color);
        invalidate();
    }

    public void setPreviewColor(int color) {
        mPreviewPaint.setColor(color);
        invalidate();
    }

    /**
     * Returns an empty array, not null, when the adapter is not a SectionIndexer or has no
     * sections, so callers only test the length. A length above zero also proves that the adapter
     * is a SectionIndexer, which scrollToSection relies on.
     */
    private Object[] getSections() {
        final Adapter<?> adapter = getAdapter();
        if (adapter instanceof SectionIndexer) {
            final Object[] sections = ((SectionIndexer) adapter).getSections();
            if (sections != null) {
                return sections;
            }
        }
        return new Object[0];
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bar spans the full height minus the margin at the top and bottom, and sits
        // mIndexbarMargin in from the right edge. For example, w = 1080 with margin 10 and width
        // 40 gives left 1030 and right 1070.
        mIndexBarRect.set(w - mIndexbarMargin - mIndexbarWidth, mIndexbarMargin, w - mIndexbarMargin, h - mIndexbarMargin);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final Object[] sections = getSections();
        if (!mIndexerVisible || sections.length == 0) {
            return;
        }
        // Rebuilt here too, so that a margin or width set since the last size change takes effect
        // before the next hit test.
        mIndexBarRect.set(getWidth() - mIndexbarMargin - mIndexbarWidth, mIndexbarMargin,
                getWidth() - mIndexbarMargin, getHeight() - mIndexbarMargin);
        final float radius = mIndexBarCornerRadius * mDensity;
        canvas.drawRoundRect(mIndexBarRect, radius, radius, mIndexBarPaint);

        mIndexTextPaint.setTextSize(mIndexTextSizeSp * mScaledDensity);
        // Each label gets an equal slot. Because ascent is negative, textOffset places the
        // baseline so the glyphs are centred in the slot: a slot of 30 with ascent -18 and descent
        // 4 gives (30 + 14) / 2 = 22 below the slot's top.
        final float sectionHeight = mIndexBarRect.height() / sections.length;
        final float textOffset = (sectionHeight - (mIndexTextPaint.ascent() + mIndexTextPaint.descent())) / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), mIndexBarRect.centerX(),
                    mIndexBarRect.top + sectionHeight * i + textOffset, mIndexTextPaint);
        }

        // The bounds check covers a section count that has shrunk since the last touch.
        if (mIndexing && mCurrentSection >= 0 && mCurrentSection < sections.length) {
            mPreviewTextPaint.setTextSize(mPreviewTextSizeSp * mScaledDensity);
            final String letter = String.valueOf(sections[mCurrentSection]);
            // The preview is a square box 1.6 times the text size, centred in the view. For
            // example, 50sp at a scaled density of 2 is 100px text in a 160px box.
            final float size = mPreviewTextPaint.getTextSize() * 1.6f;
            final float left = (getWidth() - size) / 2;
            final float top = (getHeight() - size) / 2;
            final RectF box = new RectF(left, top, left + size, top + size);
            canvas.drawRoundRect(box, 5 * mDensity, 5 * mDensity, mPreviewPaint);
            canvas.drawText(letter, box.centerX(),
                    box.centerY() - (mPreviewTextPaint.ascent() + mPreviewTextPaint.descent()) / 2, mPreviewTextPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Falls back to normal list scrolling when the touch is not on the bar and no index
        // gesture is under way.
        if (handleIndexTouch(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the down press away from the rows keeps them from reacting to touches on the bar.
        // Once it is intercepted, the rest of the gesture goes to onTouchEvent.
        if (mIndexerVisible && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && getSections().length > 0 && mIndexBarRect.contains(ev.getX(), ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean handleIndexTouch(MotionEvent ev) {
        final Object[] sections = getSections();
        if (!mIndexerVisible || sections.length == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the bar starts no index gesture, so the list scrolls as usual.
                if (!mIndexBarRect.contains(ev.getX(), ev.getY())) {
                    return false;
                }
                mIndexing = true;
                scrollToSection(sectionAt(ev.getY(), sections.length));
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move counts only after a down press inside the bar. The finger may then leave
                // the bar, because sectionAt clamps the section.
                if (!mIndexing) {
                    return false;
                }
                scrollToSection(sectionAt(ev.getY(), sections.length));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mIndexing) {
                    return false;
                }
                // Resetting the section lets the next press on the same letter scroll again, and
                // invalidate removes the preview box.
                mIndexing = false;
                mCurrentSection = -1;
                invalidate();
                return true;
            default:
                // While indexing, other actions such as extra pointers are consumed, so the list
                // does not scroll under the bar.
                return mIndexing;
        }
    }

    private int sectionAt(float y, int count) {
        // Maps the height within the bar to a section and clamps it to 0..count-1, so a finger
        // above or below the bar picks the first or last section. With the bar's top at 10, height
        // 260, 26 sections and y = 75, this gives 65 / 260 * 26 = 6.5, so section 6.
        final int section = (int) ((y - mIndexBarRect.top) / mIndexBarRect.height() * count);
        return Math.max(0, Math.min(count - 1, section));
    }

    private void scrollToSection(int section) {
        // Skips repeated moves within one section, so a drag scrolls only when the section
        // changes.
        if (section == mCurrentSection) {
            return;
        }
        mCurrentSection = section;
        // The cast holds because this is reached only with a non-empty section array, and
        // getSections returns one only for a SectionIndexer adapter.
        final int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        final LayoutManager layoutManager = getLayoutManager();
        // A LinearLayoutManager puts the row at the top with offset 0, while other layout managers
        // only scroll it into view.
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
        invalidate();
    }
}
