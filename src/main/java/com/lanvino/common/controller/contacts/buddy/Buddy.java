/*
 * Base contact-list entry for an IM buddy, holding the IM address, names, presence and avatar. It
 * implements the indexing, identifier and person-list interfaces on top of these. Subclasses
 * supply the chat participant key and may override the name getters, which getIndexLetter calls
 * through.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ChatParticipantKey;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;

public abstract class Buddy implements IndexedItem, IdentifiableDataItem, IdentifiableChipEntry, IPersonListItem {

    private String mAddress;

    private String mDisplayName;
    private String mFirstName;
    private String mLastName;
    private BuddyPresence mPresence;
    private Bitmap mImage;

    /**
     * Every string starts empty and presence starts Unknown, so getters return non-null values
     * until a setter stores null; only the avatar starts null.
     */
    public Buddy() {
        mPresence = new BuddyPresence(EPresenceStatus.Unknown, "");
        mAddress = "";
        mDisplayName = "";
        mFirstName = "";
        mLastName = "";
    }

    public final void setImAddress(String address) {
        mAddress = address;
    }

    public final String getImAddress() {
        return mAddress;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Null is stored as an empty string, which keeps getFirstName and getLastName non-null for
     * getIndexLetter and name parsing.
     */
    final void setFirstName(String firstName) {
        mFirstName = firstName == null ? "" : firstName;

    }

    @Override
    public String getFirstName() {
        return mFirstName;
    }

    final void setLastName(String lastName) {
        mLastName = lastName == null ? "" : lastName;
    }

    @Override
    public String getLastName() {
        return mLastName;
    }

    public void setPresence(BuddyPresence presence) {
        this.mPresence = presence;
    }

    @Override
    public final BuddyPresence getPresence() {
        return mPresence;
    }

    public abstract ChatParticipantKey getChatParticipantKey();

    public Bitmap getAvatarIcon() {
        return mImage;
    }

    /**
     * Gives an empty note when presence has been set to null.
     */
    public String getNote(Context context) {
        return getPresence() != null ? getPresence().getPresenceNote(context) : "";
    }


    /**
     * Takes the first character of the last name when the sort setting is LastName, otherwise of
     * the first name, and returns a space when that name is empty. Letters are upper-cased and
     * other characters are kept, so "émile" gives 'É' and "42" gives '4'.
     */
    @Override
    public char getIndexLetter() {
        char letter = ' ';
        ContactsSortBy sortOrder = ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder));
        if (sortOrder == ContactsSortBy.LastName) {
            if (TextUtils.isEmpty(this.getLastName()) == false) {
                letter = this.getLastName().charAt(0);
            }
        } else {
            if (TextUtils.isEmpty(this.getFirstName()) == false) {
                letter = this.getFirstName().charAt(0);
            }
        }

        if (Character.isLetter(letter)) {
            letter = Character.toUpperCase(letter);
        }
        return letter;
    }


    /**
     * The in-memory avatar is returned directly with no loading, and getAvatarUri always returns
     * null.
     */
    @Override
    public Bitmap getPreloadedBitmap(Context context) {
        return getAvatarIcon();
    }


    /**
     * Computed by BuddyKeyUtils.getNewBuddyKey on every call.
     */
    @Override
    public String getUniqueIdentifier() {
        return BuddyKeyUtils.getNewBuddyKey(this);
    }

    @Override
    public Uri getAvatarUri() {
        return null;
    }

    public void setAvatar(Bitmap icon) {
        mImage = icon;
    }

    /**
     * A null presence counts as offline.
     */
    public boolean isOnline() {
        if (getPresence() != null && getPresence().isStatusOnline()) {
            return true;
        }
        return false;
    }

}
