/*
 * Shows a browsable file list from the presenter's provider and lets the user select files that
 * are not directories. Tapping the check button returns the selected paths as a Result. onCreate
 * builds a Glide-backed adapter over that provider. The provider reports back through dataEvents,
 * whose onListLoaded calls updateList to show exactly one of the list, the empty text or the
 * permission prompt. Clicks, long clicks and back navigation each end in updateToolbar, which
 * swaps the regular toolbar for the selection toolbar while anything is selected.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.im.adapter.FilePickerListAdapter
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.dataprovider.FilePickerData
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_READ_EXTERNAL_STORAGE
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

@Layout(R.layout.file_picker_screen)
class FilePickerScreen : AbstractScreen<FilePickerPresenter>(), IOnRecyclerViewItemEventsListener {
    /**
     * Empty-state text, shown only when permission is held and the adapter has no items.
     */
    @InjectView(R.id.file_picker_screen_no_images)
    private lateinit var noFiles: TextView

    @InjectView(R.id.file_picker_screen_list)
    private lateinit var recyclerView: RecyclerView

    /**
     * Replaces the regular toolbar while at least one file is selected.
     */
    @InjectView(R.id.file_picker_screen_selection_toolbar)
    private lateinit var selectionToolbar: ConstraintLayout

    @InjectView(R.id.file_picker_screen_selected_count)
    private lateinit var count: TextView

    /**
     * Confirm button; its click returns the selected paths and resets the provider to its root.
     */
    @Clickable
    @InjectView(R.id.file_picker_screen_item_check)
    private lateinit var check: ImageView

    @InjectView(R.id.file_picker_screen_no_permission)
    private lateinit var noPermissionContainer: LinearLayout

    @InjectView(R.id.missing_permission_error_state_text_view)
    private lateinit var requestPermissionText: TextView

    @Clickable
    @InjectView(R.id.missing_permission_error_state_request_button)
    private lateinit var requestPermissionButton: Button

    /**
     * Assigned in onCreate; the click, back and update methods all read it.
     */
    private lateinit var adapter: FilePickerListAdapter

    override fun getPresenterClass(): Class<FilePickerPresenter> {
        return FilePickerPresenter::class.java
    }

    override fun getTitle(): String = presenter.getTitle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Thumbnails are requested at 160x160, cached on disk as transformed resources and kept
        // out of the memory cache. A failed load shows the red error drawable.
        val imgOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(160, 160)
                .skipMemoryCache(true)
                .error(R.drawable.ic_error_red_24dp)

        val glide: RequestManager = Glide.with(activity)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.setHasFixedSize(true)

        // The screen receives item clicks, and dataEvents receives the provider's load callbacks.
        adapter = FilePickerListAdapter(
                presenter.dataProvider,
                imgOptions,
                glide,
                this,
                dataEvents,
                activity
        )

        recyclerView.adapter = adapter
        // Pause image loading while the list is being scrolled
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        glide.resumeRequests()
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING,
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        glide.pauseRequests()
                    }
                }
            }
        })

        // Sets the initial state; updateList runs again from onListLoaded once the provider
        // reports a load.
        updateToolbar()
        updateList()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, and the code must match the request code sent
        // from the permission button.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == CP_PERMISSION_READ_EXTERNAL_STORAGE) {
            // The list is made visible before reloading, and the next onListLoaded still switches
            // to the empty text if the reload yields no items.
            recyclerView.visibility = View.VISIBLE
            noPermissionContainer.visibility = View.GONE
            adapter.reload()
        }
    }

    /**
     * Object passed to dismissWithObjectResult, holding the path of each selected entry.
     */
    class Result(val files: List<String>)

    /**
     * Built as a property initializer, so it already exists when onCreate passes it to the
     * adapter.
     */
    val dataEvents: IDataProviderEvents = object : IDataProviderEvents {
        override fun onListLoading() {}

        /**
         * The reported size is ignored; updateList reads adapter.itemCount instead.
         */
        override fun onListLoaded(size: Int) {
            updateList()
        }
    }

    private fun updateToolbar() {
        // With 0 selected, the selection bar hides and the regular toolbar shows. With 3 selected,
        // the reverse happens and count shows the plural text for 3.
        selectionToolbar.visibility = if (adapter.selectedCount > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // The base screen's toolbar must be non-null here, or !! throws.
        toolbar!!.visibility = if (adapter.selectedCount > 0) View.GONE else View.VISIBLE
        count.text = activity.resources.getQuantityString(R.plurals.files_selected,
                adapter.selectedCount,
                adapter.selectedCount
        )
        // Refreshes the title, which includes the provider's relative path and so changes after
        // folder navigation.
        updateTitle()
    }

    /**
     * A directory always opens. A plain tap on a file toggles it only while something is already
     * selected, so selection mode starts with a long click.
     */
    override fun onItemClick(item: View?, position: Int) {
        if (adapter.fileList[position].type == FilePickerData.DIRECTORY) {
            val newPath = adapter.fileList[position].path
            adapter.dataProvider.moveToFolder(newPath)
        } else {
            if (adapter.selectedCount > 0) {
                adapter.toggleSelectionByIndex(position)
            }
        }

        updateToolbar()
    }

    /**
     * Directories can never be selected; a long click on one only refreshes the toolbar.
     */
    override fun onItemLongClick(item: View?, position: Int) {
        if (adapter.fileList[position].type != FilePickerData.DIRECTORY) {
            adapter.toggleSelectionByIndex(position)
        }

        updateToolbar()
    }


    override fun onPresenterEvent(event: PresenterEvent) {}

    /**
     * Returns true, consuming back, while below the root, so each press moves up one folder. At
     * the root it returns false, and default back handling proceeds.
     */
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        if (!adapter.dataProvider.isInRootState()) {
            adapter.dataProvider.moveUp()
            updateToolbar()
            return true
        }

        return false
    }

    /**
     * The permission check comes first, so the prompt shows whatever the adapter holds. Each
     * branch sets all three views, keeping exactly one visible.
     */
    fun updateList() {
        if (!checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            recyclerView.visibility = View.GONE
            requestPermissionText.text = getString(R.string.tFilePickerPermissionError)
            noPermissionContainer.visibility = View.VISIBLE
            noFiles.visibility = View.GONE
        } else {
            if (adapter.itemCount == 0) {
                recyclerView.visibility = View.GONE
                noPermissionContainer.visibility = View.GONE
                noFiles.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
                noPermissionContainer.visibility = View.GONE
                noFiles.visibility = View.GONE
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.file_picker_screen_item_check -> {
                // Paths are collected before the provider is reset to its root.
                val selectedFiles = (adapter.dataProvider.selectedItems as Iterable<FilePickerData>)
                        .map { it.path }
                val result = Result(selectedFiles)
                adapter.dataProvider.moveToRootState()
                dismissWithObjectResult(result)
            }
            R.id.missing_permission_error_state_request_button -> {
                // Uses the same request code that onRequestPermissionsResult checks before
                // reloading.
                requestPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        CP_PERMISSION_READ_EXTERNAL_STORAGE,
                        getString(R.string.tFileWritePermissionRequestExplanation)
                )
            }
        }

        // Runs for every clicked view, after the screen's own handling.
        super.onClick(view)
    }
}
