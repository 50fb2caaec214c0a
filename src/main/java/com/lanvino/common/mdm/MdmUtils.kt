package com.lanvino.common.mdm

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import com.lanvino.common.mdm.gd.GoodLibraryWrapper
import com.lanvino.common.util.Log
import java.io.File

/**
 * Device-management policies and actions. Policies come from the Good Dynamics library, which this
 * build does not have: no data-leakage policy is in force, so copy and paste are allowed.
 */
object MdmUtils {
    private const val TAG = "MdmUtils"

    /**
     * Whether a managed policy forbids moving data out of the app (copy, share). Such policies
     * come only from the GD library, so none can be in force in a build without it.
     */
    @JvmStatic
    fun isDataLeakagePolicyEnforced(): Boolean = GoodLibraryWrapper.LIBRARY_IN_BUILD

    @JvmStatic
    fun isCopyPasteRestricted(activity: Activity?): Boolean = isDataLeakagePolicyEnforced()

    /**
     * Takes copy, cut and paste away from the field: no text selection, and the selection and
     * insertion menus are never shown.
     */
    @JvmStatic
    fun blockCopyPasteOnEditText(editText: EditText) {
        val refuse = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = false
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
            override fun onDestroyActionMode(mode: ActionMode) {
                Log.d(TAG, "copy/paste menu refused")
            }
        }
        editText.customSelectionActionModeCallback = refuse
        editText.customInsertionActionModeCallback = refuse
        editText.isLongClickable = false
        editText.setTextIsSelectable(false)
    }

    /**
     * Brands the GD authorization screens with the app's logo; they exist only in a GD build.
     */
    @JvmStatic
    fun applyGoodBranding(activity: Activity, logo: Drawable?) {
        throw IllegalStateException("not a Good Dynamics build: no GD screens to brand in ${activity.javaClass.simpleName}")
    }

    /**
     * Deletes all the app keeps on the device: databases, preferences, files and caches. Run when
     * the managed container is wiped.
     */
    @JvmStatic
    fun wipeAllData(context: Context) {
        for (db in context.databaseList()) {
            context.deleteDatabase(db)
        }
        val dataDir = File(context.applicationInfo.dataDir)
        listOf(File(dataDir, "shared_prefs"), context.filesDir, context.cacheDir, context.noBackupFilesDir)
                .forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
        context.externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        context.getExternalFilesDir(null)?.listFiles()?.forEach { it.deleteRecursively() }
        Log.i(TAG, "all app data wiped")
    }
}
