// Stand-in for the com.seraphim.chips library (chips input view), which no registry serves.
package com.seraphim.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Something a ChipsView shows as a chip: a name and, if there is one, a picture.
 */
public interface ChipEntry {
    String getDisplayName();

    Bitmap getPreloadedBitmap(Context context);

    Uri getAvatarUri();
}
