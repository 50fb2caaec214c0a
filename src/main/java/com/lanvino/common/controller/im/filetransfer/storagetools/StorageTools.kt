/*
 * Path helpers: the filename is the text after the last "/", or the whole string when there is
 * none; the parent keeps what precedes it, so "/a/b/c.txt" gives "/a/b/" before trimming.
 */
package com.lanvino.common.controller.im.filetransfer.storagetools

import android.content.Context
import android.os.Environment

/**
 * Returns root path of external storage
 */
fun Context.rootStoragePath(): String = Environment.getExternalStorageDirectory().absolutePath.trimEnd(*charArrayOf())

fun String.getFilenameFromPath() = this.substring(this.lastIndexOf("/") + 1)

fun String.getParentPath() = this.trimEnd(*charArrayOf()).let {
    val filenameFromPath = it.getFilenameFromPath()
    it.substring(0, this.length - filenameFromPath.length)
            .trimEnd(*charArrayOf())
}
