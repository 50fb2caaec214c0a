/*
 * Lists the entries of one current folder for a file picker and publishes them on the
 * remotlyChanged stream it gets from AbstractDiffDataProvider. activeFolder starts at the root
 * storage path. The move methods clear the selection, set activeFolder and reload. Each reload
 * scans that folder on a background worker.
 */
package com.lanvino.common.controller.im.dataprovider

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.im.filetransfer.storagetools.getFilenameFromPath
import com.lanvino.common.controller.im.filetransfer.storagetools.getParentPath
import com.lanvino.common.controller.im.filetransfer.storagetools.rootStoragePath
import com.lanvino.common.mdm.Factories
import com.lanvino.common.uireusable.dataprovider.AbstractDiffDataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

class FilePickerDataProvider(val context: Context) : AbstractDiffDataProvider<FilePickerData>() {

    private val TAG = "FilePickerDataProvider"

    /**
     * Read when the background scan actually runs, not when reload is called.
     */
    var activeFolder: String = context.rootStoragePath()

    override fun reload() {
        loadAllFiles()
    }

    private fun loadAllFiles() {
        Log.d(TAG, "loadAllFiles")
        ThreadExecutors.scheduleLightWork(object : Runnable {
            override fun run() {
                val lst = ArrayList<FilePickerData>()
                // A null listing becomes an empty list, so an empty list is still published.
                val files = Factories.getIOFactory().newFile(activeFolder).listFiles()?.filterNotNull() ?: listOf()

                files.forEach {
                    val path = it.absolutePath
                    val name = path.getFilenameFromPath()
                    // filter files that starts with "."
                    if (name.startsWith(".")) return@forEach
                    // Counts every direct entry, dot-named ones included, unlike the filter above;
                    // a null listing gives 0.
                    val childrenCount = it.listFiles()?.filterNotNull()?.size ?: 0
                    // Directories always report size 0, so only files carry a byte length.
                    val size = if (it.isDirectory) 0L else it.length()
                    lst.add(FilePickerData(if (it.isDirectory) FilePickerData.DIRECTORY else FilePickerData.FILE, name, path, size, childrenCount))
                }

                // Emitted from the worker thread; subscribers must switch threads themselves
                // before touching views.
                remotlyChanged.onNext(lst)
            }
        })
    }

    fun isInRootState(): Boolean {
        // Accepts the root with or without one trailing slash; with root "/a/b", both "/a/b" and
        // "/a/b/" count as root.
        return TextUtils.equals(activeFolder, context.rootStoragePath()) || TextUtils.equals(activeFolder, "${context.rootStoragePath()}/")
    }

    fun moveToRootState() {
        // Clears the selection before switching, so picks from the previous folder are not carried
        // into the new listing.
        clearSelection()
        activeFolder = context.rootStoragePath()
        reload()
    }

    fun moveToFolder(folder: String) {
        clearSelection()
        activeFolder = folder
        reload()
    }

    fun moveUp() {
        Log.d(TAG, "moveUp old state: $activeFolder")

        // Goes through moveToFolder, so moving up also clears the selection and reloads.
        moveToFolder(activeFolder.getParentPath())

        Log.d(TAG, "moveUp new state: $activeFolder")
    }

    val relativeFolderPath: String get() {
        // With root "/a/b" and activeFolder "/a/b/c", this gives "/c"; a folder outside the root
        // is returned unchanged.
        return activeFolder.removePrefix(context.rootStoragePath())
    }
}
