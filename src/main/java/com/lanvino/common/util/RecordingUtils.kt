package com.lanvino.common.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Where call recordings live. Recordings are kept by file name (the call log stores only the name)
 * in the app's own external files folder, or in its internal files folder when no external storage
 * is mounted. File transfer keeps its Images and Files folders inside the same folder.
 */
object RecordingUtils {
    private const val TAG = "RecordingUtils"

    @JvmStatic
    fun getRecordingFolder(context: Context): String {
        val folder = context.getExternalFilesDir(null) ?: context.filesDir
        return folder.absolutePath
    }

    /** True when the folder exists afterwards. */
    @JvmStatic
    fun createRecordingFolder(context: Context): Boolean {
        val folder = File(getRecordingFolder(context))
        return folder.isDirectory || folder.mkdirs()
    }

    /** The recordings: the plain files of the folder, oldest first; null when it cannot be read. */
    @JvmStatic
    fun getRecordingFiles(context: Context): Array<File>? {
        val files = File(getRecordingFolder(context)).listFiles { file -> file.isFile } ?: return null
        files.sortBy { it.lastModified() }
        return files
    }

    /**
     * Length of a recording in milliseconds, read from the file's metadata. Throws when the file
     * cannot be read or holds no duration.
     */
    @JvmStatic
    fun getDurationMillis(context: Context, fileName: String): Long {
        val file = recordingFile(context, fileName) ?: throw IOException("No recording named $fileName")
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            return duration?.toLongOrNull() ?: throw IOException("No duration in $fileName")
        } finally {
            retriever.release()
        }
    }

    /**
     * A content URI another app can open (to play or share the recording), given through the
     * app's FileProvider, whose authority is the package name; null when there is no such file.
     */
    @JvmStatic
    fun getFileUri(context: Context, fileName: String): Uri? {
        val file = recordingFile(context, fileName) ?: return null
        return try {
            FileProvider.getUriForFile(context, context.packageName, file)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "No FileProvider path covers ${file.path}", e)
            null
        }
    }

    /**
     * Deletes a recording. True when the file is gone afterwards, also when it was already
     * missing, so its call log entry can be cleared; false for a bad name or a failed delete.
     */
    @JvmStatic
    fun deleteFile(context: Context, fileName: String): Boolean {
        val file = namedFile(context, fileName) ?: return false
        if (!file.exists()) {
            return true
        }
        val deleted = file.delete()
        if (!deleted) {
            Log.w(TAG, "Could not delete recording $fileName")
        }
        return deleted
    }

    private fun recordingFile(context: Context, fileName: String): File? =
            namedFile(context, fileName)?.takeIf { it.isFile }

    /** A file directly in the recording folder; names with a path ("../x", "a/b") are refused. */
    private fun namedFile(context: Context, fileName: String): File? {
        if (fileName.isBlank() || fileName.contains('/') || fileName.contains(File.separatorChar) ||
                fileName == "." || fileName == "..") {
            return null
        }
        return File(getRecordingFolder(context), fileName)
    }
}
