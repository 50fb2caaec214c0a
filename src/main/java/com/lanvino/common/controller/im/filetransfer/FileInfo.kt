/*
 * Describes a file to transfer, given either as a content Uri or as a file system path, and fills
 * in its display name and byte size on construction. ContentUri reads OpenableColumns through the
 * shared content resolver, while FilePath builds a File through the IO factory. exists() treats an
 * empty name or a size of 0 as missing, and getPath returns the Uri string or the file's path.
 */
package com.lanvino.common.controller.im.filetransfer

import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.BriaGraph
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

sealed class FileInfo {
    var size: Long = 0
    var name: String = ""

    companion object {
        const val URI_PREFIX = "content://media/"
        const val URI_AUTHORITY = "media"
    }

    class ContentUri(contentUri: Uri? = null, uriPath: String = ""): FileInfo() {
        /**
         * A Uri passed in is used as given. Otherwise a uriPath longer than URI_PREFIX is rebuilt
         * as a content Uri on the media authority from the characters after that prefix length;
         * those leading characters are not compared with the prefix. A shorter uriPath leaves uri
         * null, and read is not called.
         */
        var uri: Uri? = contentUri ?: if (uriPath.length > URI_PREFIX.length) Uri.Builder()
            .scheme("content").authority(URI_AUTHORITY).encodedPath(uriPath.substring(URI_PREFIX.length))
            .build() else null

        init {
            if (uri != null) { read() }
        }
    }

    class FilePath(val filePath: String): FileInfo() {
        lateinit var file: File
        /**
         * read runs during construction, so file is set before getPath or toString can use it.
         */
        init { read() }
    }

    /** [getPath] for callers that read it as a property. */
    val path: String
        /**
         * The getter gets a different JVM name because its default name would clash with
         * getPath().
         */
        @JvmName("pathValue") get() = getPath()

    /**
     * Tries to read FileInfo
     */
    fun read() {
        when (this) {
            is ContentUri ->
                BriaGraph.contentResolver.query(
                    uri!!,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null, null, null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // A null display name becomes empty, which makes exists() false; when the
                        // query returns no row, name and size keep their defaults.
                        name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) ?: ""
                        size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                    }
                }

            is FilePath -> {
                file = Factories.getIOFactory().newFile(filePath)
                name = file.name
                size = file.length()
            }
        }
    }

    fun exists() = (name.isNotEmpty() && size > 0)
    fun getPath():String =
        when (this) {
            is ContentUri -> "$uri"
            is FilePath -> "${file.path}"
        }

    override fun toString(): String {
        return when (this) {
                is ContentUri -> "ContentUri: [$name] ($size bytes) '$uri'"
                is FilePath ->  "FilePath: [$name] ($size bytes) '$filePath'"
            }
    }
}
