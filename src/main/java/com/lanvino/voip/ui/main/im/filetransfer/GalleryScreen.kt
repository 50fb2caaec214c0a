/*
 * Shows gallery images in a two-column grid. From the root list the user opens a folder, selects
 * images inside it, and taps the check view to return them as a Result. The presenter owns the
 * data provider. The adapter reads from it and reports finished loads through dataEvents, which
 * makes updateList choose between the grid, the no-images text and the missing-permission state.
 * While anything is selected, the normal toolbar is hidden and the count and check view are shown.
 * Back leaves an open folder before it lets the screen close.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.dataprovider.GalleryListAdapter
import com.lanvino.common.controller.im.dataprovider.GalleryListData
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_READ_EXTERNAL_STORAGE
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

@Layout(R.layout.gallery_screen)
class GalleryScreen : AbstractScreen<GalleryPresenter>(), IOnRecyclerViewItemEventsListener {

    /**
     * Carries the chosen items back to the caller through dismissWithObjectResult; it is built in
     * onClick from a clone of the provider's selectedItems.
     */
    class Result(val galleryItems: List<GalleryListData>)

    private lateinit var adapter: GalleryListAdapter

    @InjectView(R.id.gallery_screen_list)
    private lateinit var recyclerView: RecyclerView

    @InjectView(R.id.gallery_screen_no_images)
    private lateinit var noImages: TextView

    @InjectView(R.id.gallery_screen_no_permission)
    private lateinit var noPermissionContainer: LinearLayout

    @InjectView(R.id.gallery_screen_toolbar_count)
    private lateinit var count: TextView

    @Clickable
    @InjectView(R.id.gallery_list_item_check)
    private lateinit var check: ImageView

    @Clickable
    @InjectView(R.id.missing_permission_error_state_request_button)
    private lateinit var requestPermissionButton: Button

    @InjectView(R.id.missing_permission_error_state_text_view)
    private lateinit var requestPermissionText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The sender name is restored only when a saved bundle exists and holds the key; otherwise
        // the presenter keeps its current value.
        val senderName = savedInstanceState?.getString(KEY_SENDER_NAME, null)
        senderName?.let { presenter.senderName = it }

        // Thumbnails are decoded at 160x160 and cached on disk as the transformed resource. They
        // are kept out of the memory cache, and failed loads show the error drawable.
        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .override(160, 160)
            .skipMemoryCache(true)
            .error(R.drawable.ic_error_red_24dp)

        // The adapter's bitmap builder comes from this request manager, so pausing it in the
        // scroll listener holds back the thumbnail loads the adapter starts.
        val requestManager = Glide.with(activity as FragmentActivity)
        val builder = requestManager.asBitmap()

        recyclerView.layoutManager = GridLayoutManager(activity as Context, 2)
        recyclerView.setHasFixedSize(true)

        // dataEvents is a property initialised at construction, so it already exists here even
        // though it is declared further down.
        adapter = GalleryListAdapter(presenter.dataProvider, options, builder, this, dataEvents, activity as Context)

        recyclerView.adapter = adapter
        // Pause image loading while the list is scrolling
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads resume only at idle; any other scroll state is ignored.
                when(newState) {
                    RecyclerView.SCROLL_STATE_IDLE ->requestManager.resumeRequests()
                    RecyclerView.SCROLL_STATE_DRAGGING,
                    RecyclerView.SCROLL_STATE_SETTLING -> {requestManager.pauseRequests()
                    }
                }
            }

        })

        // Both calls read adapter state, so they must run after the adapter is created. updateList
        // may first show the empty state until onListLoaded calls it again.
        updateToolbar()
        updateList()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // nop
    }

    override fun getPresenterClass(): Class<GalleryPresenter> {
        return GalleryPresenter::class.java
    }

    override fun getTitle(): String {
        return presenter.getTitle()
    }

    /**
     * In root state a tap opens the folder named by that row. Inside a folder a tap toggles
     * selection only after a long press has started it; otherwise nothing changes.
     */
    override fun onItemClick(item: View?, index: Int) {
        if (adapter.dataProvider.isInRootState()) {
            val name = adapter.galleryList[index].name
            adapter.dataProvider.moveToFolder(name)
        } else {
            if (adapter.getSelectedCount() > 0 ) {
                adapter.toggleSelectionByIndex(index)
            }
        }
        updateToolbar()
    }

    private fun updateToolbar() {
        // Every line here follows the selected count. For example, with 3 selected the toolbar is
        // hidden and the plural count text and check view are shown; with 0 the reverse happens.
        // toolbar!! throws if the toolbar is null.
        toolbar!!.visibility = if (adapter.getSelectedCount() > 0) View.GONE else View.VISIBLE
        count.visibility =  if (adapter.getSelectedCount() > 0) View.VISIBLE else View.GONE
        count.text = activity.resources.getQuantityString(R.plurals.files_selected, adapter.getSelectedCount(), adapter.getSelectedCount())
        check.visibility = if (adapter.getSelectedCount() > 0) View.VISIBLE else View.GONE

        updateTitle()
    }

    override fun onItemLongClick(item: View?, index: Int) {
        // Long press is the only way to start selecting, and it does nothing in root state, where
        // rows are folders.
        if (!adapter.dataProvider.isInRootState()) {
            adapter.toggleSelectionByIndex(index)
        }
        updateToolbar()
    }

    /**
     * Returning true consumes back to step from a folder to the root list. In root state, false
     * lets normal back handling close the screen.
     */
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        if (!adapter.dataProvider.isInRootState()) {
            adapter.dataProvider.moveToRootState()
            updateToolbar()
            return true
        }
        return false
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.gallery_list_item_check -> {
                // The result is taken from the selection before the provider returns to root, then
                // the screen closes with it.
                val result = Result(adapter.dataProvider.selectedItems.clone() as List<GalleryListData>)
                presenter.dataProvider.moveToRootState()
                dismissWithObjectResult(result)
            }
            // The request code must match the branch in onRequestPermissionsResult, or a grant will
            // not reload the list.
            R.id.missing_permission_error_state_request_button -> requestPermission(READ_EXTERNAL_STORAGE, CP_PERMISSION_READ_EXTERNAL_STORAGE, getString(R.string.tGalleryPermissionRequestExplanation))
        }
        // This runs for every click, after the screen's own branches.
        super.onClick(v)
    }

    fun updateList() {
        // If app doesn't have permission to read files
        if (!checkPermission(READ_EXTERNAL_STORAGE)) {
            recyclerView.visibility = View.GONE
            requestPermissionText.text = getString(R.string.tGalleryPermissionError)
            noPermissionContainer.visibility = View.VISIBLE
            noImages.visibility = View.GONE
        }
        // If there are no images in gallery
        else if (adapter.itemCount == 0) {
            recyclerView.visibility = View.GONE
            noPermissionContainer.visibility = View.GONE
            noImages.visibility = View.VISIBLE
        } else {

            recyclerView.visibility = View.VISIBLE
            noPermissionContainer.visibility = View.GONE
            noImages.visibility = View.GONE
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result is checked. A denial leaves the permission state on screen,
        // and the noImages text is not touched here.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                CP_PERMISSION_READ_EXTERNAL_STORAGE -> {
                    adapter.reload()
                    recyclerView.visibility = View.VISIBLE
                    noPermissionContainer.visibility = View.GONE
                }
            }
        }
    }

    companion object {
        /**
         * Bundle key read in onCreate to restore the presenter's sender name.
         */
        const val KEY_SENDER_NAME = "SENDER_NAME"
    }

    /**
     * onListLoaded ignores size and re-checks the adapter's itemCount through updateList.
     */
    val dataEvents: IDataProviderEvents = object : IDataProviderEvents {
            override fun onListLoaded(size: Int) {
                updateList()
            }

            override fun onListLoading() {
                // nop
            }

        }
}
