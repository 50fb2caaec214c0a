/*
 * Shows the file picker's entries in a RecyclerView, using a FilePickerDataProvider as the only
 * source of both the list and the selection state. On construction it subscribes to the provider's
 * source on the main thread and then asks the provider to reload. Each emitted list replaces
 * fileList, reports its size to dataProviderEvents, and redraws every row. Binding asks the
 * provider whether each entry is selected, and selection changes go through the provider too. Taps
 * and long presses are forwarded to eventsListener with the holder's current adapter position.
 */
package com.lanvino.common.controller.im.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.controller.im.dataprovider.FilePickerData
import com.lanvino.common.controller.im.dataprovider.FilePickerDataProvider
import com.lanvino.common.controller.im.filetransfer.FileTransferUtils
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * When eventsListener is null, taps and long presses on rows do nothing.
 */
class FilePickerListAdapter(val dataProvider: FilePickerDataProvider, val options: RequestOptions, val glide: RequestManager, val eventsListener: IOnRecyclerViewItemEventsListener?, val dataProviderEvents: IDataProviderEvents, val context: Context) : RecyclerView.Adapter<FilePickerListAdapter.ViewHolder>() {

    /**
     * Each emission replaces this list with a fresh copy instead of editing it in place, and all
     * positions index into it.
     */
    var fileList: MutableList<FilePickerData> = mutableListOf()
    private val mDisposable = CompositeDisposable()

    /**
     * The subscription has to exist before any list is emitted, so it is set up during
     * construction.
     */
    init {
        subscribeOnProvide()
    }

    private fun subscribeOnProvide() {
        mDisposable.clear()

        // Lists are delivered on the main thread, so fileList is replaced and notifyDataSetChanged
        // is called on the UI thread, as RecyclerView requires.
        dataProvider.source.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<List<FilePickerData>> {
            override fun onSubscribe(d: Disposable) {
                mDisposable.add(d)
            }

            // Errors and completion are ignored, and after either one this observer receives no
            // more lists.
            override fun onError(e: Throwable) {
            }

            override fun onComplete() {
            }

            override fun onNext(t: List<FilePickerData>) {
                fileList = t.toMutableList()

                // The listener hears the new count before the rows are redrawn.
                dataProviderEvents.onListLoaded(t.size)
                notifyDataSetChanged()

            }

        })

        // This reload request comes after the observer is attached.
        dataProvider.reload()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = fileList[position]

        // The selection marker is recomputed from the provider on every bind, so a row must be
        // rebound to show a changed selection.
        holder.selected.visibility = if (dataProvider.isSelected(data)) View.VISIBLE else View.GONE
        holder.name.text = data.name

        // An entry whose type is neither FILE nor DIRECTORY leaves the recycled holder's previous
        // icon, tint and size text unchanged.
        if (data.type == FilePickerData.FILE) {
            holder.image.setColorFilter(holder.context.resources.getColor(R.color.primary_light), PorterDuff.Mode.SRC_ATOP)
            holder.size.text = FileTransferUtils.readableFileSize(data.size)
            holder.image.setImageResource(R.drawable.ic_file_24dp)
        } else if (data.type == FilePickerData.DIRECTORY) {
            holder.image.setColorFilter(holder.context.resources.getColor(R.color.primary_accent), PorterDuff.Mode.SRC_ATOP)
            // childrenCount is used both to pick the plural form and as the number written into
            // the string.
            holder.size.text = holder.context.resources.getQuantityString(R.plurals.items, data.childrenCount, data.childrenCount)
            holder.image.setImageResource(R.drawable.ic_folder_black_24dp)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflateForRecycler(parent, R.layout.file_picker_item)
        val holder = ViewHolder(itemView, context)

        itemView.setOnClickListener {
            // The position is read when the tap happens rather than captured at bind time, so
            // moved rows report correctly. It is NO_POSITION while the holder is not bound to an
            // item, and such taps are dropped.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                if (eventsListener != null) {
                    eventsListener.onItemClick(itemView, pos)
                }
            }
        }

        itemView.setOnLongClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                if (eventsListener != null) {
                    eventsListener.onItemLongClick(itemView, pos)
                }
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
        return holder
    }

    override fun getItemCount(): Int = fileList.size

    val selectedCount: Int get() = dataProvider.getSelectedCount()

    /**
     * The index is a position in fileList, and an index outside it throws. Only that one row is
     * redrawn so it can pick up its new selection state.
     */
    fun toggleSelectionByIndex(index: Int) {
        val data = fileList[index]
        dataProvider.toggleSelection(data)
        notifyItemChanged(index)

    }

    /**
     * The reloaded list reaches fileList through the subscription made in init, not through a
     * return value.
     */
    fun reload() {
        dataProvider.reload()
    }

    /**
     * View references are looked up once when the holder is created and reused on every bind.
     */
    class ViewHolder(itemView: View, val context: Context): RecyclerView.ViewHolder(itemView) {
        val bigMargin = context.resources.getDimensionPixelSize(R.dimen.spacing_small)
        val smallMargin = context.resources.getDimensionPixelSize(R.dimen.spacing_nano)

        val image: ImageView = itemView.findViewById(R.id.file_picker_item_image)
        val selected: FrameLayout = itemView.findViewById(R.id.file_picker_item_selected_container)
        val name: TextView = itemView.findViewById(R.id.file_picker_item_name)
        val size: TextView = itemView.findViewById(R.id.file_picker_item_size)
    }
}
