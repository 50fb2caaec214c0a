/*
 * Describes one file-picker row: whether it is a directory or a file, its name and absolute path,
 * byte size and number of direct children.
 */
package com.lanvino.common.controller.im.dataprovider

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

data class FilePickerData(
        @Type val type: Int,
        val name: String,
        val path: String,
        val size: Long = 0,
        val childrenCount: Int = 0
) {
    companion object {
        const val DIRECTORY = 2
        const val FILE = 3

        @IntDef(DIRECTORY, FILE)
        @Retention(AnnotationRetention.SOURCE)
        annotation class Type
    }
}
