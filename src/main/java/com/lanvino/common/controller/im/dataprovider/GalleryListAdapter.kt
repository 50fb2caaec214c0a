/*
 * Shows GalleryListData items in a RecyclerView as image or album cells, loads their thumbnails
 * with Glide and marks the selected ones. On construction it subscribes to the data provider's
 * source on the main thread and then asks for a reload. Each emitted list replaces galleryList,
 * refreshes the whole view and reports its size to dataProviderEvents. Selection state lives in
 * the data provider: the adapter queries it on every bind and toggles it by position. Clicks and
 * long clicks are forwarded by adapter position to the optional events listener.
 */
package com.lanvino.common.controller.im.dataprovider

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.R
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class GalleryListAdapter(val dataProvider: GalleryListDataProvider,
                         val options: RequestOptions,
                         val glide: RequestBuilder<Bitmap>,
                         val eventsListener: IOnRecyclerViewItemEventsListener?,
                         val dataProviderEvents: IDataProviderEvents,
                         val context: Context
) : RecyclerView.Adapter<GalleryListAdapter.ViewHolder>() {

    /**
     * Holds the source subscription; cleared before each new subscribe so at most one stays
     * active.
     */
    private val mDisposable = CompositeDisposable()

    /**
     * Replaced on every emission and indexed by position in type lookup, binding, count and
     * selection toggling.
     */
    var galleryList: List<GalleryListData> = ArrayList()

    init {
        subscribeOnProvide()
    }

    class ViewHolder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {
        /**
         * Margins applied around the container: the big one for selected cells, the small one
         * otherwise.
         */
        val bigMargin = context.resources.getDimensionPixelSize(R.dimen.spacing_small)
        val smallMargin = context.resources.getDimensionPixelSize(R.dimen.spacing_nano)

        val image: ImageView = itemView.findViewById(R.id.gallery_list_item_image)
        val selected: ImageView = itemView.findViewById(R.id.gallery_list_item_selected)
        val title: TextView = itemView.findViewById(R.id.gallery_list_item_title)
        val count: TextView = itemView.findViewById(R.id.gallery_list_item_count)
        val container: LinearLayout = itemView.findViewById(R.id.gallery_list_item_container)

        init {
            // Tints the check icon white once per holder; a layout whose selected image has no
            // drawable skips this.
            selected.drawable?.run {
                colorFilter = PorterDuffColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.MULTIPLY)
            }
        }

        fun bindItems(listData: GalleryListData, glide: RequestBuilder<Bitmap>, options: RequestOptions){
            glide
                    .load(listData.uri)
                    .thumbnail(0.4f)
                    .into(image)
            // Only folders fill title and count; image cells leave those views untouched.
            if(listData.type == GalleryListData.FOLDER) {
                title.text = listData.name
                count.text = listData.count.toString()
            }
        }
    }

    private fun subscribeOnProvide() {
        mDisposable.clear()
        dataProvider.source.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<List<GalleryListData>> {
                    override fun onComplete() {
                        // not used
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        mDisposable.add(disposable)
                    }

                    override fun onNext(updatedList: List<GalleryListData>) {
                        // Copies the emitted list, so later changes to the provider's list do not
                        // silently alter what the adapter indexes.
                        galleryList = updatedList.toMutableList()
                        // Rebinds every cell; there is no diffing here.
                        notifyDataSetChanged()
                        dataProviderEvents.onListLoaded(updatedList.size)
                    }

                    override fun onError(t: Throwable) {
                        // not used
                    }
                })

        // Reloads only after subscribing, so the list pushed by this reload has a subscriber to
        // reach.
        dataProvider.reload()
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is the data's own type (FOLDER 0 or IMAGE 1), which onCreateViewHolder
        // uses to pick a layout.
        return galleryList[position].type
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(galleryList[position], glide, options)
        val data = galleryList[position]

        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)

        // A selected cell gets a grey tint at alpha 150 of 255, a visible check and the larger
        // margin, which shrinks the image inside its slot.
        if (dataProvider.isSelected(data)) {
            holder.image.setColorFilter(Color.argb(150, 200, 200, 200))
            holder.selected.visibility = View.VISIBLE
            holder.selected.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
            params.setMargins(holder.bigMargin, holder.bigMargin, holder.bigMargin, holder.bigMargin)
        } else {
            // Recycled holders may still carry the selected look, so every field set above is
            // reset here.
            holder.image.colorFilter = null
            holder.selected.visibility = View.GONE
            params.setMargins(holder.smallMargin, holder.smallMargin, holder.smallMargin, holder.smallMargin)
        }
        // Fresh params on each bind, so margins never leak between positions.
        holder.container.layoutParams = params
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // IMAGE gets the image layout; any other type, FOLDER included, gets the album layout.
        val layout = if (viewType == GalleryListData.IMAGE) {
            inflateForRecycler(parent, R.layout.gallery_list_image_item)
        } else {
            inflateForRecycler(parent, R.layout.gallery_list_album_item)
        }
        val viewHolder = ViewHolder(layout, context)

        layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The position is read at click time, so it stays correct after list changes;
                // NO_POSITION, seen while a cell is being removed or rebound, is ignored.
                val holderPosition = viewHolder.adapterPosition
                if (holderPosition != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemClick(layout, holderPosition)
                }
            }
        })

        layout.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                val holderPosition = viewHolder.adapterPosition
                if (holderPosition != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemLongClick(layout, holderPosition)
                }
                // Always consumes the long press, even with no listener, so no plain click follows
                // it.
                return true
            }
        })

        return viewHolder
    }

    override fun getItemCount(): Int {
        return galleryList.size
    }

    fun getSelectedCount(): Int {
        return dataProvider.getSelectedCount()
    }

    /**
     * The position must be valid in galleryList; only that one cell is rebound to show the new
     * selection.
     */
    fun toggleSelectionByIndex(position: Int){
        val item = galleryList[position]
        dataProvider.toggleSelection(item)
        notifyItemChanged(position)
    }

    fun reload(){
        // Results come back through the subscription made in init, not through a return value.
        dataProvider.reload()
    }

}
