package com.lanvino.common.controller.presence;

/**
 * The user's own presence: the status and the note the user typed (the "real" note, published
 * only where OwnPresenceManager.sanitizeCustomNoteForPublishing allows it). Immutable, compared by
 * value, so an unchanged calculated presence is not published again.
 */
public class OwnPresence {
    private final EPresenceStatus mStatus;
    private final String mRealPresenceNote;

    public OwnPresence(EPresenceStatus status, String realPresenceNote) {
        mStatus = status == null ? EPresenceStatus.Unknown : status;
        mRealPresenceNote = realPresenceNote == null ? "" : realPresenceNote;
    }

    public EPresenceStatus getStatus() {
        return mStatus;
    }

    public String getRealPresenceNote() {
        return mRealPresenceNote;
    }

    /** True when others see the user as not reachable: unknown, offline or appearing offline. */
    public boolean isStatusOffline() {
        return !mStatus.isOnline();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OwnPresence)) return false;
        OwnPresence other = (OwnPresence) o;
        return mStatus == other.mStatus && mRealPresenceNote.equals(other.mRealPresenceNote);
    }

    @Override
    public int hashCode() {
        return 31 * mStatus.hashCode() + mRealPresenceNote.hashCode();
    }

    @Override
    public String toString() {
        return "OwnPresence{" + mStatus + ", '" + mRealPresenceNote + "'}";
    }
}
