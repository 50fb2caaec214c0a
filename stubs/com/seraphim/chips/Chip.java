// Stand-in for the com.seraphim.chips library (chips input view), which no registry serves.
package com.seraphim.chips;

/**
 * One chip of a ChipsView: the entry it stands for and the text it shows (the entry's display
 * name when no label is given).
 */
public class Chip<T extends ChipEntry> {
    private final CharSequence mLabel;
    private final T mEntry;

    public Chip(CharSequence label, T entry) {
        mLabel = label;
        mEntry = entry;
    }

    public T getEntry() {
        return mEntry;
    }

    CharSequence getLabel() {
        if (mLabel != null) {
            return mLabel;
        }
        return mEntry == null ? "" : mEntry.getDisplayName();
    }
}
