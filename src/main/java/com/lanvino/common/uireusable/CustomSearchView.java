package com.lanvino.common.uireusable;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A search bar that screens open from their menu: a close button, the search field and a clear
 * button. Typing asks the event handler to search for the text, at once or, with a delayed search
 * interval, once typing has paused that long. Closing hides the bar and, when it was opened so,
 * clears the text and searches for the empty text. Text set by the screen (setSearchString,
 * restoreState) does not search.
 */
public class CustomSearchView extends LinearLayout {

    public interface EventHandler {
        void searchFor(String text);

        void onOpened();

        void onClear();

        void onClosed();
    }

    private static final String KEY_TEXT = "CustomSearchView.text";
    private static final String KEY_OPEN = "CustomSearchView.open";
    private static final String KEY_CLEAN_ON_CLOSE = "CustomSearchView.cleanOnClose";

    private final EditText mSearchField;
    private final ImageButton mClearButton;
    private final BehaviorSubject<Boolean> mOpenSubject = BehaviorSubject.createDefault(false);
    private final Runnable mDelayedSearch = this::searchNow;
    @Nullable
    private EventHandler mEventHandler;
    private int mDelayedSearchInterval;
    private boolean mOpen;
    private boolean mCleanOnClose = true;
    private boolean mSettingText;

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        final ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_revert);
        closeButton.setBackground(null);
        closeButton.setContentDescription(context.getString(android.R.string.cancel));
        closeButton.setOnClickListener(v -> close());
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSearchField = new EditText(context);
        mSearchField.setSingleLine(true);
        mSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchField.setHint(android.R.string.search_go);
        mSearchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                removeCallbacks(mDelayedSearch);
                searchNow();
                hideKeyboard();
                return true;
            }
            return false;
        });
        addView(mSearchField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mClearButton = new ImageButton(context);
        mClearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mClearButton.setBackground(null);
        mClearButton.setVisibility(GONE);
        mClearButton.setOnClickListener(v -> clear());
        addView(mClearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearButton.setVisibility(s.length() == 0 ? GONE : VISIBLE);
                if (mSettingText) {
                    return;
                }
                removeCallbacks(mDelayedSearch);
                if (mDelayedSearchInterval > 0) {
                    postDelayed(mDelayedSearch, mDelayedSearchInterval);
                } else {
                    searchNow();
                }
            }
        });
        setVisibility(GONE);
    }

    public void setEventHandler(@Nullable EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /** How long typing must pause, in milliseconds, before a search; 0 searches on every change. */
    public int getDelayedSearchInterval() {
        return mDelayedSearchInterval;
    }

    public void setDelayedSearchInterval(int delayedSearchInterval) {
        mDelayedSearchInterval = Math.max(0, delayedSearchInterval);
    }

    public String getSearchString() {
        return mSearchField.getText().toString();
    }

    /** Shows the text in the field without searching for it. */
    public void setSearchString(@Nullable String searchString) {
        mSettingText = true;
        try {
            mSearchField.setText(searchString == null ? "" : searchString);
            mSearchField.setSelection(mSearchField.length());
        } finally {
            mSettingText = false;
        }
    }

    public boolean isEmpty() {
        return mSearchField.length() == 0;
    }

    public boolean isOpen() {
        return mOpen;
    }

    /** Whether the bar is open, now and on every change. */
    public Observable<Boolean> getIsOpenObservable() {
        return mOpenSubject.hide();
    }

    /**
     * Shows the bar and focuses the field. With cleanSearchOnClose the text is cleared when the
     * bar closes; otherwise it is kept for the next opening.
     */
    public void open(boolean cleanSearchOnClose) {
        mCleanOnClose = cleanSearchOnClose;
        setVisibility(VISIBLE);
        if (mOpen) {
            return;
        }
        mOpen = true;
        mSearchField.requestFocus();
        showKeyboard();
        mOpenSubject.onNext(true);
        if (mEventHandler != null) {
            mEventHandler.onOpened();
        }
    }

    /** Hides the bar; the handler hears of it only when the bar was open. */
    public void close() {
        removeCallbacks(mDelayedSearch);
        if (!mOpen) {
            setVisibility(GONE);
            return;
        }
        mOpen = false;
        hideKeyboard();
        // The handler sees the text as it was, then the field is emptied if asked at opening and
        // the handler searches for the empty text.
        if (mEventHandler != null) {
            mEventHandler.onClosed();
        }
        if (mCleanOnClose && !isEmpty()) {
            setSearchString("");
            searchNow();
        }
        mSearchField.clearFocus();
        setVisibility(GONE);
        mOpenSubject.onNext(false);
    }

    public Bundle saveState() {
        final Bundle state = new Bundle(3);
        state.putString(KEY_TEXT, getSearchString());
        state.putBoolean(KEY_OPEN, mOpen);
        state.putBoolean(KEY_CLEAN_ON_CLOSE, mCleanOnClose);
        return state;
    }

    /** Brings back the text and, if it was open, reopens the bar; a null state does nothing. */
    public void restoreState(@Nullable Bundle state) {
        if (state == null) {
            return;
        }
        setSearchString(state.getString(KEY_TEXT, ""));
        if (state.getBoolean(KEY_OPEN, false)) {
            open(state.getBoolean(KEY_CLEAN_ON_CLOSE, true));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mDelayedSearch);
        super.onDetachedFromWindow();
    }

    private void clear() {
        removeCallbacks(mDelayedSearch);
        setSearchString("");
        if (mEventHandler != null) {
            mEventHandler.onClear();
            mEventHandler.searchFor("");
        }
    }

    private void searchNow() {
        if (mEventHandler != null) {
            mEventHandler.searchFor(getSearchString());
        }
    }

    private void showKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mSearchField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
