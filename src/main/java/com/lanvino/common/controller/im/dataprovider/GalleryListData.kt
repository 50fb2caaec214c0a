/*
 * Describes one gallery entry: an album (FOLDER) with a display name and a mutable item count, or
 * a single image (IMAGE), each with a Uri for its thumbnail.
 */
package com.lanvino.common.controller.im.dataprovider

import android.net.Uri
import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

data class GalleryListData(
        @Type val type: Int,
        val uri: Uri,
        val name: String = "",
        var count: Int = 1
){
    companion object {
        const val FOLDER = 0
        const val IMAGE = 1

        @IntDef(FOLDER, IMAGE)
        @Retention(AnnotationRetention.SOURCE)
        annotation class Type
    }
}
