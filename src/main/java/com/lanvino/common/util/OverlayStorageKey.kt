package com.lanvino.common.util

import android.os.Parcel
import android.os.Parcelable

/**
 * Names one open dialog (overlay) of one screen in a saved state bundle, so that after a
 * configuration change or a process restart each screen reopens only its own dialogs.
 */
class OverlayStorageKey(val screenPersistenceKey: String, val overlayId: Int) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(screenPersistenceKey)
        dest.writeInt(overlayId)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean =
            other is OverlayStorageKey && other.screenPersistenceKey == screenPersistenceKey && other.overlayId == overlayId

    override fun hashCode(): Int = screenPersistenceKey.hashCode() * 31 + overlayId

    override fun toString(): String = "OverlayStorageKey($screenPersistenceKey, $overlayId)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OverlayStorageKey> = object : Parcelable.Creator<OverlayStorageKey> {
            override fun createFromParcel(source: Parcel): OverlayStorageKey =
                    OverlayStorageKey(source.readString().orEmpty(), source.readInt())

            override fun newArray(size: Int): Array<OverlayStorageKey?> = arrayOfNulls(size)
        }
    }
}
