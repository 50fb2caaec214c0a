// Stand-in for the com.seraphim.chips library (chips input view), which no registry serves.
package com.seraphim.chips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A text field holding chips in front of the typed text. Chips are added by the app (addChip);
 * tapping a chip, or backspace in an empty field, deletes it. The listener hears every added or
 * deleted chip, each change of the typed text and the keyboard action.
 */
public class ChipsView<T extends ChipEntry> extends LinearLayout {

    public enum Mode {
        /** Chips come only from the app's suggestions; typed text never turns into a chip. */
        ONLY_SUGGESTIONS
    }

    /** Tells whether two entries are the same for removeChipBy. */
    public interface EntryMatcher<T> {
        boolean matches(T entry, T entryInChips);
    }

    private final List<Chip<T>> mChips = new ArrayList<>();
    private final LinearLayout mChipsRow;
    private final HorizontalScrollView mChipsScroller;
    private final EditText mEditText;
    private ChipsListener<T> mListener;
    private Mode mMode = Mode.ONLY_SUGGESTIONS;

    public ChipsView(Context context) {
        this(context, null);
    }

    public ChipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mChipsScroller = new HorizontalScrollView(context);
        mChipsScroller.setHorizontalScrollBarEnabled(false);
        mChipsRow = new LinearLayout(context);
        mChipsRow.setOrientation(HORIZONTAL);
        mChipsScroller.addView(mChipsRow);
        addView(mChipsScroller, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.setBackground(null);
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mListener != null) {
                    mListener.onTextChanged(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditText.setOnEditorActionListener((v, actionId, event) ->
                mListener != null && mListener.onEditorAction(v, actionId, event));
        mEditText.setOnKeyListener((v, keyCode, event) -> {
            // Backspace in an empty field deletes the last chip.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && mEditText.length() == 0 && !mChips.isEmpty()) {
                removeChipAt(mChips.size() - 1);
                return true;
            }
            return false;
        });
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setHint(int hintResId) {
        mEditText.setHint(hintResId);
    }

    public void setChipsListener(ChipsListener<T> listener) {
        mListener = listener;
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
        mEditText.setSelection(mEditText.length());
    }

    /** The chips in the order they were added (a copy). */
    public List<Chip<T>> getChips() {
        return Collections.unmodifiableList(new ArrayList<>(mChips));
    }

    public void addChip(T entry) {
        final Chip<T> chip = new Chip<>(null, entry);
        mChips.add(chip);
        mChipsRow.addView(createChipView(chip));
        mChipsScroller.post(() -> mChipsScroller.fullScroll(View.FOCUS_RIGHT));
        if (mListener != null) {
            mListener.onChipAdded(chip);
        }
    }

    /** Removes the chips whose entry equals the given one. */
    public void removeChipBy(T entry) {
        removeChipBy(entry, (a, b) -> a == null ? b == null : a.equals(b));
    }

    /** Removes the chips whose entry the matcher finds the same as the given one. */
    public void removeChipBy(T entry, EntryMatcher<T> matcher) {
        for (int i = mChips.size() - 1; i >= 0; i--) {
            if (matcher.matches(entry, mChips.get(i).getEntry())) {
                removeChipAt(i);
            }
        }
    }

    public void clearAllChips() {
        for (int i = mChips.size() - 1; i >= 0; i--) {
            removeChipAt(i);
        }
    }

    private void removeChipAt(int index) {
        final Chip<T> chip = mChips.remove(index);
        mChipsRow.removeViewAt(index);
        if (mListener != null) {
            mListener.onChipDeleted(chip);
        }
    }

    private View createChipView(Chip<T> chip) {
        final TextView view = new TextView(getContext());
        final float density = getResources().getDisplayMetrics().density;
        final int padH = (int) (10 * density);
        final int padV = (int) (4 * density);
        view.setText(chip.getLabel());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(Color.BLACK);
        view.setSingleLine(true);
        view.setPadding(padH, padV, padH, padV);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE0E0E0);
        background.setCornerRadius(12 * density);
        view.setBackground(background);
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMarginEnd((int) (4 * density));
        view.setLayoutParams(params);
        // Tapping a chip deletes it.
        view.setOnClickListener(v -> {
            final int index = mChips.indexOf(chip);
            if (index >= 0) {
                removeChipAt(index);
            }
        });
        return view;
    }
}
