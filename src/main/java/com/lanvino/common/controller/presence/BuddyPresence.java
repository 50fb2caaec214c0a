package com.lanvino.common.controller.presence;

import android.content.Context;
import android.text.TextUtils;

/**
 * Presence of a buddy or directory contact: its status and the note it published (never null).
 * Immutable; a change of presence is a new object.
 */
public class BuddyPresence {
    private final EPresenceStatus mStatus;
    private final String mNote;

    public BuddyPresence(EPresenceStatus status, String note) {
        mStatus = status == null ? EPresenceStatus.Unknown : status;
        mNote = note == null ? "" : note;
    }

    public EPresenceStatus getStatus() {
        return mStatus;
    }

    /** The note exactly as published, possibly empty. */
    public String getNote() {
        return mNote;
    }

    /**
     * The text shown under the name: the published note, or the status label when the note is
     * blank.
     */
    public String getPresenceNote(Context context) {
        return TextUtils.isEmpty(mNote.trim()) ? mStatus.getString(context) : mNote;
    }

    public boolean isStatusOnline() {
        return mStatus.isOnline();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BuddyPresence)) return false;
        BuddyPresence other = (BuddyPresence) o;
        return mStatus == other.mStatus && mNote.equals(other.mNote);
    }

    @Override
    public int hashCode() {
        return 31 * mStatus.hashCode() + mNote.hashCode();
    }

    @Override
    public String toString() {
        return "BuddyPresence{" + mStatus + ", '" + mNote + "'}";
    }
}
