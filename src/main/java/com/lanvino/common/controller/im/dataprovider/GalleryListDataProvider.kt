/*
 * Lists device images for a gallery picker in two modes: with no active folder it emits one
 * preview entry per image bucket, each carrying a count of that bucket's images, and with a folder
 * set it emits every image in that bucket. reload checks the storage read permission and then runs
 * a MediaStore query on a light background task. It pushes the whole resulting list to
 * remotlyChanged. moveToFolder and moveToRootState clear the selection, set activeFolder and
 * reload, so the mode depends only on activeFolder at query time.
 */
package com.lanvino.common.controller.im.dataprovider

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.uireusable.dataprovider.AbstractDiffDataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import java.io.File

class GalleryListDataProvider(val context: Context) : AbstractDiffDataProvider<GalleryListData>()
{
    private val TAG = "GalleryListDataProvider"

    /**
     * Empty and null both mean root state, because isInRootState tests with TextUtils.isEmpty; any
     * other value is matched exactly against bucket display names.
     */
    var activeFolder: String? = ""

    override fun reload() {

        Log.d(TAG, "loadAllFiles")

        // Without the permission nothing is queried and nothing is emitted, so observers keep the
        // last list they received.
        if (PermissionHandler.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        ) {
            ThreadExecutors.scheduleLightWork {
                // The branch is chosen when the task runs, so it reads activeFolder as it is then,
                // not as it was when reload was called.
                if (isInRootState()) {
                    getPreviewImagesForAllFolders()
                } else {
                    getAllImagesForSpecificFolder(activeFolder)
                }
            }
        }
    }

    private fun getAllImagesForSpecificFolder(folderName: String?) {

        val data = ArrayList<GalleryListData>()

        // The folder match is an exact match on the bucket name, so only images of that folder
        // are listed; rows without a path are skipped, as in the folder previews. Results are
        // newest first.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.ImageColumns._ID
            ), "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ? AND ${MediaStore.Images.Media.DATA} IS NOT NULL ",
            arrayOf("$folderName"), "${MediaStore.Images.Media.DATE_MODIFIED} DESC "
        )?.use { cursor ->
            while (cursor.moveToNext()) {

                val imageUri = getImageUri(cursor)
                // Entries here pass 1 and no name, unlike the 0-and-name entries built by
                // getPreviewImagesForAllFolders.
                data.add(GalleryListData(1, imageUri))
            }
            cursor.close()
        }
        // This is emitted even when the query returns no cursor or no rows, so an empty list then
        // replaces the previous contents.
        remotlyChanged.onNext(data)
    }

    private fun getPreviewImagesForAllFolders() {

        val data = ArrayList<GalleryListData>()
        // All images are read newest first, so the first row met for each bucket, which becomes
        // its preview, is that bucket's most recently modified image.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATA
            ), null, null, "${MediaStore.Images.Media.DATE_MODIFIED} DESC"
        )?.use { cursor ->

            val columnPath: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val column_name: Int =
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            while (cursor.moveToNext()) {

                val path = cursor.getString(columnPath)
                // Rows without a file path are dropped before anything else, since getImageUri
                // builds a file Uri from that column.
                if (path == "" || path == null) continue
                // A failure reading the bucket name is logged, and only that row is skipped.
                val name: String? = try {
                    cursor.getString(column_name)
                } catch (e: java.lang.Exception) {
                    Log.e(
                        TAG,
                        e.toString()
                    )
                    continue
                }
                if (name == null) continue
                // one preview per folder, the rest only increase the folder's count
                val matchingFolder = data.find { it.name == name }
                if (matchingFolder == null) {
                    val imageUri = getImageUri(cursor)
                    data.add(GalleryListData(0, imageUri, name))
                } else {
                    matchingFolder.count++
                }
            }
            cursor.close()
        }
        remotlyChanged.onNext(data)
    }

    /**
     * Reads the current row's DATA column as a file path and wraps it in a file Uri. The column
     * index is looked up by name on each call, so it works with both queries' projection orders.
     */
    private fun getImageUri(cursor: Cursor): Uri {
        val uri = Uri.fromFile(
            File(
                cursor.getString(
                    cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.DATA
                    )
                )
            )
        )
        return uri
    }

    fun isInRootState(): Boolean {
        return TextUtils.isEmpty(activeFolder)
    }

    fun moveToRootState() {
        clearSelection()
        activeFolder = ""
        reload()
    }

    /**
     * The selection is cleared before the folder changes, so no selection carries over between
     * folders or back to the root view.
     */
    fun moveToFolder(folder: String) {
        clearSelection()
        activeFolder = folder
        reload()
    }
}
