/*
 * Holds a mic icon resource plus an optional photo and applies them to a halo view and a button
 * view. The button uses the bitmap first, then the URI via Glide with the icon as placeholder,
 * otherwise the icon itself.
 */
package com.lanvino.common.pushtotalk

import android.graphics.Bitmap
import android.widget.ImageView
import com.lanvino.common.modules.glide.GlideRequests

class PttMicButtonImages(val micIcon: Int,
                         val photoBitmap: Bitmap?,
                         val photoUri: String?) {

    fun assignImagesToButtons(micHalo: ImageView, micButton: ImageView, glide: GlideRequests) {
        micHalo.setImageResource(micIcon)
        if (photoBitmap != null) {
            micButton.setImageBitmap(photoBitmap)
        } else if (!photoUri.isNullOrEmpty()) {
            glide.load(photoUri)
                    .placeholder(micIcon)
                    .into(micButton)
        } else {
            micButton.setImageResource(micIcon)
        }
    }

}
