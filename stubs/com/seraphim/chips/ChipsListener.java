// Stand-in for the com.seraphim.chips library (chips input view), which no registry serves.
package com.seraphim.chips;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Hears what happens in a ChipsView: chips added or deleted, typed text, and the keyboard action.
 */
public interface ChipsListener<T extends ChipEntry> {
    void onChipAdded(Chip<T> chip);

    void onChipDeleted(Chip<T> chip);

    void onTextChanged(CharSequence text);

    boolean onEditorAction(TextView v, int actionId, KeyEvent event);
}
