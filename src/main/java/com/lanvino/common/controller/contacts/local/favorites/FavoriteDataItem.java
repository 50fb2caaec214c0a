/*
 * Holds one favorite contact as a row of the favorites_room table, and as a list item that can be
 * indexed, identified, serialized and parcelled. Each field maps to a column, and
 * FavoritesDao_Impl fills and reads these public fields directly. Items are built either through
 * Builder, which supplies the six-argument constructor, or through the no-argument constructor,
 * which the DAO uses when it maps cursor rows. Parcelling writes and reads the same six fields in
 * a fixed order, and the row key id is not among them.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * As name says. Represents single favorite item.
 */
@Entity(tableName = "favorites_room")
public class FavoriteDataItem implements IndexedItem, IdentifiableDataItem, Serializable, Parcelable, IPersonListItem {
    /**
     * Java serialization checks this fixed value, so it must change whenever a change to the
     * fields makes older serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Values stored in preferredAction; Builder leaves the action at 0, which equals
     * ACTION_TYPE_NONE.
     */
    public static final int ACTION_TYPE_NONE = 0;
    public static final int ACTION_TYPE_CALL = 1;
    public static final int ACTION_TYPE_MESSAGE = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionType {
    }

    /**
     * The same contactID is the unique identifier and the lookup key for getById and
     * getFavoriteItemByCurrentOwner.
     */
    public int contactID;
    /**
     * The DAO owner queries treat an empty owner as matching every owner, so this default makes a
     * new item visible to all owners.
     */
    @NonNull
    @ColumnInfo(name = "owner")
    public String mOwner = "";
    @NonNull
    public String name = "Unknown";
    @ColumnInfo(name = "preferred_address")
    public String preferredAddress;
    @ColumnInfo(name = "preferred_action")
    public int preferredAction;
    @ColumnInfo(name = "image_uri")
    public String imageUri;

    /**
     * Used by FavoritesDao_Impl, which sets each field from the cursor after construction.
     */
    FavoriteDataItem() {
    }

    @Ignore
    public FavoriteDataItem(int aContactID, String aOwner, String aName, String aPreferredAddress, int aPreferredAction, String aImageUri) {
        contactID = aContactID;
        mOwner = aOwner;
        name = aName;
        preferredAddress = aPreferredAddress;
        preferredAction = aPreferredAction;
        imageUri = aImageUri;
    }

    /**
     * Returns the first character as it is, with no case folding; an empty name makes charAt(0)
     * throw StringIndexOutOfBoundsException.
     */
    @Override
    public char getIndexLetter() {
        return name.charAt(0);
    }

    public static Builder builder(int aContactID, String aOwner, String aName) {
        return new Builder(aContactID, aOwner, aName);
    }

    /**
     * Fields that are not set stay at their Java defaults: preferredAddress and imageUri are null
     * and preferredAction is 0 (ACTION_TYPE_NONE).
     */
    public static class Builder {
        private int contactID;
        private String mOwner;
        private String mName;
        private String mPreferredAddress;
        private int mPreferredAction;
        private String mImageUri;

        public Builder(int aContactID, String aOwner, String aName) {
            contactID = aContactID;
            mOwner = aOwner;
            mName = aName;
        }

        public Builder setPreferredAddress(String aPreferredAddress) {
            mPreferredAddress = aPreferredAddress;
            return this;
        }

        public Builder setPreferredAction(int aPreferredAction) {
            mPreferredAction = aPreferredAction;
            return this;
        }

        public Builder setImageUri(String aImageUri) {
            mImageUri = aImageUri;
            return this;
        }

        public FavoriteDataItem build() {
            return new FavoriteDataItem(contactID, mOwner, mName, mPreferredAddress, mPreferredAction, mImageUri);
        }
    }

    /**
     * Compares id, contactID, preferredAction, name, preferredAddress and imageUri, but not
     * mOwner. A stored item and an unsaved copy with id 0 are therefore not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof FavoriteDataItem)) return false;

        FavoriteDataItem item = (FavoriteDataItem) o;

        if (id != item.id) return false;
        if (contactID != item.contactID) return false;
        if (preferredAction != item.preferredAction) return false;
        if (!name.equals(item.name)) return false;
        if (preferredAddress != null ? !preferredAddress.equals(item.preferredAddress) : item.preferredAddress != null)
            return false;
        return imageUri != null ? imageUri.equals(item.imageUri) : item.imageUri == null;
    }

    /**
     * Hashes a subset of the fields that equals compares, leaving out id. Items that are equal
     * therefore always have the same hash.
     */
    @Override
    public int hashCode() {
        int result = contactID;
        result = 31 * result + name.hashCode();
        result = 31 * result + (preferredAddress != null ? preferredAddress.hashCode() : 0);
        result = 31 * result + preferredAction;
        result = 31 * result + (imageUri != null ? imageUri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FavoriteDataItem{" +
                "contactID=" + contactID +
                ", mName='" + name + '\'' +
                ", mPreferredAddress='" + preferredAddress + '\'' +
                ", mPreferredAction=" + preferredAction +
                ", mImageUri='" + imageUri + '\'' +
                '}';
    }

    /**
     * Stays 0 until the row is stored; the DAO insert turns 0 into NULL so that SQLite assigns the
     * key.
     */
    @SuppressWarnings("unused")
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    /**
     * Built from contactID alone, so contactID 42 gives "42"; id and owner have no effect.
     */
    @Override
    public String getUniqueIdentifier() {
        return String.valueOf(contactID);
    }

    public static final Parcelable.Creator<FavoriteDataItem> CREATOR = new Creator<FavoriteDataItem>() {
        @Override
        public FavoriteDataItem createFromParcel(Parcel source) {
            return new FavoriteDataItem(source);
        }

        @Override
        public FavoriteDataItem[] newArray(int size) {
            return new FavoriteDataItem[size];
        }
    };

    /**
     * The reads must follow writeToParcel exactly (int, string, string, string, int, string). id
     * is not parcelled, so a restored item has id 0.
     */
    @Ignore
    protected FavoriteDataItem(Parcel in) {
        this.contactID = in.readInt();
        this.mOwner = in.readString();
        this.name = in.readString();
        this.preferredAddress = in.readString();
        this.preferredAction = in.readInt();
        this.imageUri = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.contactID);
        dest.writeString(this.mOwner);
        dest.writeString(this.name);
        dest.writeString(this.preferredAddress);
        dest.writeInt(this.preferredAction);
        dest.writeString(this.imageUri);
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /**
     * The whole name serves as the first name, and getLastName returns an empty string.
     */
    @Override
    public String getFirstName() {
        return name;
    }

    @Override
    public String getLastName() {
        return "";
    }

    /**
     * A null or empty imageUri gives null. Any other value is parsed as it is.
     */
    @Override
    public Uri getAvatarUri() {
        if (!TextUtils.isEmpty(imageUri)) return Uri.parse(imageUri);

        return null;
    }

    /**
     * No presence and no preloaded bitmap are kept for favorites, so callers always receive null.
     */
    @Override
    public BuddyPresence getPresence() {
        return null;
    }

    @Override
    public Bitmap getPreloadedBitmap(Context context) {
        return null;
    }
}
