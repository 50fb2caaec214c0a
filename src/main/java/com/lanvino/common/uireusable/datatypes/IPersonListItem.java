package com.lanvino.common.uireusable.datatypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;

/**
 * A person shown in a contact-style list row: names, avatar (an image URI, or a bitmap already at
 * hand), presence (null when there is none) and the index letter of the row.
 */
public interface IPersonListItem extends IndexedItem, IdentifiableDataItem {
    String getDisplayName();

    String getFirstName();

    String getLastName();

    Uri getAvatarUri();

    Bitmap getPreloadedBitmap(Context context);

    BuddyPresence getPresence();
}
