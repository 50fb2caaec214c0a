/*
 * Turns byte counts into readable size text, sorts a path string into a content-URI or plain-path
 * FileInfo, and looks up a MediaStore image URI for a file path; these are independent static
 * helpers that share only the unit label array.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.lanvino.common.modules.BriaGraph
import java.text.DecimalFormat
import kotlin.jvm.JvmStatic
import kotlin.math.log10
import kotlin.math.pow

class FileTransferUtils {

    companion object {
        private val unitList = arrayOf("", "", "", "", "")

        @JvmStatic
        fun readableFileSize(size: Long): String {
            if (size <= 0) return "0"
            // Picks the power of 1024 to scale by: 2048 bytes gives log10(2048)/log10(1024) ≈ 1.1,
            // truncated to 1, so the text is "2" followed by the unit label at index 1.
            val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
            return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) +
                    " " + unitList[digitGroups]
        }

        @JvmStatic
        fun getFileInfoFromFilePath(filePath: String): FileInfo {
            return when {
                isContentUri(filePath) -> FileInfo.ContentUri(uriPath = filePath)
                else -> FileInfo.FilePath(filePath = filePath)
            }
        }

        @JvmStatic
        fun isContentUri(path: String) = path.startsWith("content://media/", ignoreCase = true)

        @JvmStatic
        fun getUriFromFilePath(filePath: String): Uri? {
            // Finds the image row whose DATA column equals the given path and appends its id to
            // the external images URI; a null cursor, or any exception while reading the id (such
            // as when no row matches), yields null.
            BriaGraph.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    "",
                    MediaStore.Images.ImageColumns.DATA
                ),
                MediaStore.Images.ImageColumns.DATA + "=?",
                arrayOf(filePath),
                null
            )?.use {
                it.moveToFirst()
                return try {
                    val id = it.getLong(it.getColumnIndex(""))
                    it.close()
                    val baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    ContentUris.withAppendedId(baseUri, id)
                } catch (e: Exception) {
                    Log.w("FileTransferApi", e.toString())
                    null
                }
            }
            return null
        }
    }
}
