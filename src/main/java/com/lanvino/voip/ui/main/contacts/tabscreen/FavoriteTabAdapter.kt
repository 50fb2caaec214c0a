/*
 * Shows the favorites list with avatar, presence and name per row, starting from cachedData and
 * then moving to each ListData that dataFlowable emits once onStart subscribes. Each new list is
 * diffed against the one before it on a computation thread, and the result is applied on the main
 * thread by swapping data and dispatching the updates. Section lookups for fast scrolling go to
 * the current data's sections, so they follow the same swaps. The subscription lives in the
 * CompositeDisposable passed to onStart, so clearing it stops updates until onStart runs again.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.diffDataClassLists
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.FavoriteTabPresenter
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class FavoriteTabAdapter(
    cachedData: FavoriteTabPresenter.ListData,
    private val dataFlowable: Flowable<FavoriteTabPresenter.ListData>,
    private val itemClicked: (FavoriteTabPresenter.Item) -> Unit,
    private val itemLongClicked: (FavoriteTabPresenter.Item, View) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<FavoriteTabAdapter.ViewHolder>(), SectionIndexer {
    private var data = cachedData

    override fun getItemCount() = data.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.favorite_list_item)
        val viewHolder = ViewHolder(view)

        // Click handlers read viewHolder.item when the event fires, so a recycled row reports
        // whatever item it is bound to at that moment.
        view.setOnClickListener {
            itemClicked(viewHolder.item)
        }

        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)

        // Returning true consumes the long press, so no ordinary click is delivered after it.
        view.setOnLongClickListener {
            itemLongClicked(viewHolder.item, view)
            true
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data.items[position])
    }

    override fun getSections() = data.sections.sections

    override fun getPositionForSection(sectionIndex: Int) = data.sections.getPositionForSection(sectionIndex)

    override fun getSectionForPosition(position: Int) = data.sections.getSectionForPosition(position)

    fun onStart(startStopDisposables: CompositeDisposable) {
        // previous moves forward inside map, so each emission is diffed against the one before it
        // rather than against data, which changes later on the main thread: with emissions A then
        // B, B is diffed against A even if A has not yet been shown.
        var previous = data
        dataFlowable
            .observeOn(Schedulers.computation())
            .map { listData ->
                val diffed = listData to diffDataClassLists(previous.items, listData.items) { it.favoriteId }
                previous = listData
                diffed
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (newData, result) ->
                data = newData
                result.dispatchUpdatesTo(this)
            }, {
                // An error ends the subscription, so the list stays as it is until onStart
                // subscribes again.
                Log.e("FavoriteTabAdapter", "Favorites list update failed", it)
            })
            .addTo(startStopDisposables)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: FavoriteTabPresenter.Item
        private val avatar: ImageView = itemView.findViewById(R.id.favorite_list_item_avatar)
        private val presenceIcon: ImageView = itemView.findViewById(R.id.favorite_list_item_presence_image)
        private val name: TextView = itemView.findViewById(R.id.favorite_list_item_name)
        private val presenceNote: TextView = itemView.findViewById(R.id.favorite_list_item_status)

        fun bind(item: FavoriteTabPresenter.Item) {
            this.item = item
            // The placeholder shows while the image loads and the fallback when avatarUri is null.
            avatar
                .getGlideSafe()
                .load(item.avatarUri)
                .placeholder(R.drawable.default_avatar)
                .fallback(R.drawable.default_avatar)
                .into(avatar)
            val presenceIconRes = item.presenceIcon
            // Without a presence icon the old image is cleared and the note hidden, so a recycled
            // row keeps no presence from its earlier item.
            if (presenceIconRes != null) {
                presenceIcon.setImageResource(presenceIconRes)
                presenceNote.setVisible(true)
                presenceNote.text = item.presenceText
            } else {
                presenceIcon.setImageDrawable(null)
                presenceNote.setVisible(false)
            }
            name.text = item.nameForDisplay
        }
    }
}
